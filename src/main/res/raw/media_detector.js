// Media detector page script. JsHelper injects it once per page; it reports to the app
// through the "Android" JavaScript interface (see MediaWebView.MediaWebViewJsInterface).
(function () {
    // Config.mediaFormats and Config.playlistFormats
    var MEDIA_EXT = ['mp4', 'm3u8', 'avi', 'flv', 'mov', 'qt', '3g2', '3gp', '3gpp', 'm4v', 'mpg', 'mts',
        'mkv', 'wmv', 'mp3', 'm4a', 'caf', 'wav', 'aif', 'aiff', 'aac', 'au', 'ape', 'flac', 'wma'];
    var PLAYLIST_EXT = ['m3u'];

    function send(cmd, info, longTouch) {
        Android.didDetectInfo(cmd, JSON.stringify({ longTouch: longTouch, info: info }));
    }

    function trim(s) {
        return (s || '').replace(/^\s+|\s+$/g, '');
    }

    // Lowercase extension of the link's path (no query or fragment), or ''.
    function linkExt(a) {
        var m = /\.([a-z0-9]+)$/i.exec(a.pathname || '');
        return m ? m[1].toLowerCase() : '';
    }

    // A URL of a JSON file: the mediaJSON module reads the media list in it.
    function isJson(url) {
        var a = document.createElement('a');
        a.href = url;
        return linkExt(a) == 'json';
    }

    // The element itself or its nearest ancestor whose tag name is in tags.
    function up(el, tags) {
        for (; el && el.tagName; el = el.parentNode) {
            if (tags.indexOf(el.tagName.toUpperCase()) >= 0) return el;
        }
        return null;
    }

    function newInfo() {
        return { media: [], playlist: [], seen: {} };
    }

    // Adds one item with a quality per new, non-empty, non-blob URL.
    function addItem(info, list, name, urls) {
        var quality = [];
        for (var i = 0; i < urls.length; i++) {
            var url = urls[i];
            if (!url || /^blob:/i.test(url) || info.seen[url] || isJson(url)) continue;
            info.seen[url] = true;
            quality.push({ name: '', url: url });
        }
        if (quality.length) list.push({ name: trim(name), quality: quality });
    }

    // The element's own, its sources' and its current URL.
    function mediaUrls(el) {
        var urls = [el.src];
        var sources = el.getElementsByTagName('source');
        for (var i = 0; i < sources.length; i++) urls.push(sources[i].src);
        urls.push(el.currentSrc);
        return urls;
    }

    // Returns the element's URLs.
    function addMediaElement(info, el) {
        var urls = mediaUrls(el);
        addItem(info, info.media, el.getAttribute('title'), urls);
        return urls;
    }

    // Adds a link to a media or playlist file; returns false for other links.
    function addLink(info, a) {
        var ext = linkExt(a);
        var list = MEDIA_EXT.indexOf(ext) >= 0 ? info.media : PLAYLIST_EXT.indexOf(ext) >= 0 ? info.playlist : null;
        if (!list) return false;
        addItem(info, list, trim(a.textContent) || a.getAttribute('title'), [a.href]);
        return true;
    }

    function mediaElements() {
        var list = [];
        var tags = ['video', 'audio'];
        for (var t = 0; t < tags.length; t++) {
            var els = document.getElementsByTagName(tags[t]);
            for (var i = 0; i < els.length; i++) list.push(els[i]);
        }
        return list;
    }

    function result(info) {
        delete info.seen;
        return info;
    }

    var detector = {
        findMedia: function () {
            var info = newInfo();
            var urls = [];
            var els = mediaElements();
            for (var i = 0; i < els.length; i++) urls = urls.concat(addMediaElement(info, els[i]));
            var links = document.getElementsByTagName('a');
            for (i = 0; i < links.length; i++) {
                if (links[i].getAttribute('href')) {
                    addLink(info, links[i]);
                    urls.push(links[i].href);
                }
            }
            if (info.media.length || info.playlist.length) {
                send('media', result(info), false);
                return;
            }
            for (i = 0; i < urls.length; i++) {
                if (urls[i] && isJson(urls[i])) {
                    send('module', { module: 'mediaJSON', mediaInfo: urls[i] }, false);
                    return;
                }
            }
            var frames = [];
            var iframes = document.getElementsByTagName('iframe');
            for (i = 0; i < iframes.length; i++) {
                if (/^https?:/i.test(iframes[i].src)) frames.push(iframes[i].src);
            }
            send('nothing', frames, false);
        },

        // x, y are in the view's pixels.
        longTouch: function (x, y) {
            var ratio = window.devicePixelRatio || 1;
            var el = document.elementFromPoint(x / ratio, y / ratio);
            var frame = up(el, ['IFRAME']);
            if (frame && frame.src) {
                send('frame', frame.src, true);
                return;
            }
            var info = newInfo();
            var media = up(el, ['VIDEO', 'AUDIO']);
            if (media) addMediaElement(info, media);
            var a = up(el, ['A']);
            if (a && a.getAttribute('href') && !addLink(info, a)) info.link = a.href;
            var img = up(el, ['IMG']);
            if (img && (img.currentSrc || img.src)) info.image = img.currentSrc || img.src;
            if (info.media.length || info.playlist.length || info.link || info.image) {
                send('media', result(info), true);
            } else {
                send('nothing', [], true);
            }
        },

        stopMedia: function () {
            var els = mediaElements();
            for (var i = 0; i < els.length; i++) els[i].pause();
        }
    };

    window.com_draberel_detector = detector;

    // Reports URL changes made without a page load (pushState, hash changes, ...).
    var lastHref = location.href;
    setInterval(function () {
        if (location.href != lastHref) {
            lastHref = location.href;
            send('ajax_url_changed', lastHref, false);
        }
    }, 1000);

    Android.jsDidLoad(location.href, document.title);
})();
