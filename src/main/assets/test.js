// Injected into every page that has no script of its own (WebViewActivity.jsInside).
// vid_mate_check() tells the app whether the page holds a video; vid_mate_get_video_info()
// hands the app the page's video in the JSON form of VideoInfo / FileInfo.
(function () {
    function absolute(src) {
        var link = document.createElement('a');
        link.href = src;
        return link.href;
    }

    // "mp4", "WebM", "M4A", "mp3", ... from the MIME type or the file name
    function formatOf(src, type) {
        var mime = (type || '').toLowerCase();
        var ext = '';
        var match = /\.([a-z0-9]+)(?:[?#]|$)/i.exec(src.split('?')[0] + '?');
        if (match) ext = match[1].toLowerCase();
        if (mime.indexOf('webm') >= 0 || ext === 'webm') return 'WebM';
        if (mime.indexOf('mpeg') >= 0 && mime.indexOf('audio') === 0 || ext === 'mp3') return 'mp3';
        if (mime === 'audio/mp4' || ext === 'm4a') return 'M4A';
        if (mime.indexOf('/') > 0) return mime.substring(mime.indexOf('/') + 1);
        return ext || 'mp4';
    }

    // the height a source names (size, res, label, "720p" in its address), else the element's
    function heightOf(source, video) {
        var names = ['size', 'res', 'data-res', 'data-quality', 'label', 'title'];
        for (var i = 0; source && i < names.length; i++) {
            var value = source.getAttribute(names[i]);
            var match = value && /(\d{3,4})/.exec(value);
            if (match) return parseInt(match[1], 10);
        }
        var src = source ? source.getAttribute('src') || '' : '';
        var inSrc = /(\d{3,4})p/i.exec(src);
        if (inSrc) return parseInt(inSrc[1], 10);
        return video.videoHeight || parseInt(video.getAttribute('height'), 10) || 0;
    }

    // "www.example.com" -> "example", the form of the app's site codes; an address stays as it is
    function siteOf(host) {
        if (/^[\d.]+$/.test(host) || host.indexOf('.') < 0) return host;
        var parts = host.split('.');
        return parts[parts.length - 2];
    }

    function sources() {
        var list = [];
        var seen = {};
        var videos = document.getElementsByTagName('video');
        for (var i = 0; i < videos.length; i++) {
            var video = videos[i];
            var candidates = [];
            if (video.getAttribute('src')) candidates.push([video.getAttribute('src'), video.getAttribute('type'), null]);
            var children = video.getElementsByTagName('source');
            for (var j = 0; j < children.length; j++) {
                if (children[j].getAttribute('src'))
                    candidates.push([children[j].getAttribute('src'), children[j].getAttribute('type'), children[j]]);
            }
            for (var k = 0; k < candidates.length; k++) {
                var url = absolute(candidates[k][0]);
                if (url.indexOf('http') !== 0 || seen[url]) continue;
                seen[url] = true;
                list.push({video: video, url: url, type: candidates[k][1], source: candidates[k][2]});
            }
        }
        return list;
    }

    window.vid_mate_check = function () {
        window.vbrowser.setCanDownload(sources().length > 0);
    };

    window.vid_mate_get_video_info = function () {
        var found = sources();
        if (found.length === 0) {
            window.vbrowser.setVideoError('no video on this page', 'test');
            return;
        }
        var first = found[0].video;
        var files = [];
        for (var i = 0; i < found.length; i++) {
            var item = found[i];
            var format = formatOf(item.url, item.type);
            var videoWidth = item.video.videoWidth || parseInt(item.video.getAttribute('width'), 10) || 0;
            var videoHeight = item.video.videoHeight || parseInt(item.video.getAttribute('height'), 10) || 0;
            var height = heightOf(item.source, item.video);
            // the width in the element's proportions (16:9 when it has none)
            var width = !height ? videoWidth : (videoWidth && videoHeight ? Math.round(height * videoWidth / videoHeight) : Math.round(height * 16 / 9));
            files.push({
                format: format,
                url: item.url,
                title: height ? height + 'p ' + format : format,
                width: '' + width,
                height: '' + height,
                fileSize: 0
            });
        }
        var duration = isFinite(first.duration) && first.duration > 0 ? '' + Math.round(first.duration) : '';
        window.vbrowser.setVideoInfo(JSON.stringify({
            title: document.title,
            checkType: siteOf(location.hostname),
            url: location.href,
            duration: duration,
            thumbnail: first.getAttribute('poster') ? absolute(first.getAttribute('poster')) : '',
            files: files
        }));
    };
})();
