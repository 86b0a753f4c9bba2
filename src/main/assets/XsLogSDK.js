// Hands the page's console lines to XSDebugApi.log.
(function () {
  if (window.__xsLogSDK) return;
  window.__xsLogSDK = true;
  ['log', 'info', 'warn', 'debug', 'error'].forEach(function (level) {
    var original = console[level];
    console[level] = function () {
      var args = Array.prototype.map.call(arguments, function (arg) {
        if (typeof arg === 'string') return arg;
        try { return JSON.stringify(arg); } catch (e) { return String(arg); }
      }).join(' ');
      if (window._dsbridge) {
        window._dsbridge.call('XSDebugApi.log', JSON.stringify({ data: JSON.stringify({ method: level, args: args }) }));
      }
      return original.apply(console, arguments);
    };
  });
})();
