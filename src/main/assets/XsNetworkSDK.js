// Hands each XMLHttpRequest of the page, with its answer, to XSDebugApi.network.
(function () {
  if (window.__xsNetworkSDK) return;
  window.__xsNetworkSDK = true;
  var count = 0;
  var open = XMLHttpRequest.prototype.open;
  var setRequestHeader = XMLHttpRequest.prototype.setRequestHeader;
  var send = XMLHttpRequest.prototype.send;
  // A body that is JSON goes to XSDebugApi as its value, so the request detail draws it as a tree; other bodies as text.
  function jsonOrText(text) {
    try { return JSON.parse(text); } catch (e) { return text; }
  }
  XMLHttpRequest.prototype.open = function (method, url) {
    this.__xs = { id: 'xhr' + (++count), method: method, url: String(url), requestHeader: {} };
    return open.apply(this, arguments);
  };
  XMLHttpRequest.prototype.setRequestHeader = function (name, value) {
    if (this.__xs) this.__xs.requestHeader[name] = value;
    return setRequestHeader.apply(this, arguments);
  };
  XMLHttpRequest.prototype.send = function (body) {
    var xhr = this;
    var info = xhr.__xs;
    if (info) {
      info.startTime = Date.now();
      info.postData = body == null ? '' : jsonOrText(String(body));
      xhr.addEventListener('loadend', function () {
        var header = {};
        (xhr.getAllResponseHeaders() || '').trim().split(/[\r\n]+/).forEach(function (line) {
          var i = line.indexOf(':');
          if (i > 0) header[line.substring(0, i).trim()] = line.substring(i + 1).trim();
        });
        var data = {
          url: info.url, method: info.method, readyState: String(xhr.readyState),
          status: String(xhr.status), startTime: String(info.startTime),
          requestHeader: info.requestHeader, postData: info.postData,
          costTime: (Date.now() - info.startTime) + 'ms', header: header,
          response: jsonOrText(xhr.responseType === '' || xhr.responseType === 'text' ? xhr.responseText : String(xhr.response))
        };
        if (window._dsbridge) {
          window._dsbridge.call('XSDebugApi.network', JSON.stringify({ data: JSON.stringify({ id: info.id, data: data }) }));
        }
      });
    }
    return send.apply(this, arguments);
  };
})();
