// getStorageData() hands the page's cookies, localStorage and sessionStorage to XSDebugApi.storage.
(function () {
  window.getStorageData = function () {
    var list = [];
    document.cookie.split(';').forEach(function (pair) {
      var i = pair.indexOf('=');
      if (i > 0) list.push({ type: 'cookie', name: pair.substring(0, i).trim(), value: pair.substring(i + 1) });
    });
    [['localStorage', window.localStorage], ['session', window.sessionStorage]].forEach(function (store) {
      if (!store[1]) return;
      for (var i = 0; i < store[1].length; i++) {
        var key = store[1].key(i);
        list.push({ type: store[0], name: key, value: store[1].getItem(key) });
      }
    });
    if (window._dsbridge) {
      window._dsbridge.call('XSDebugApi.storage', JSON.stringify({ data: JSON.stringify({ list: list }) }));
    }
    return list.length;
  };
  window.getStorageData();
})();
