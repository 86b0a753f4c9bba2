// Hands the page's load timings (in ms) to XSDebugApi.performance once the page has loaded.
(function () {
  function report() {
    var t = window.performance && window.performance.timing;
    if (!t || !window._dsbridge) return;
    var data = {
      url: location.href,
      navigationStart: String(t.navigationStart),
      navigation: String(t.fetchStart - t.navigationStart),
      dns: String(t.domainLookupEnd - t.domainLookupStart),
      tcp: String(t.connectEnd - t.connectStart),
      request: String(t.responseStart - t.requestStart),
      response: String(t.responseEnd - t.responseStart),
      domComplete: String(t.domComplete - t.domLoading),
      loadEvent: String(t.loadEventEnd - t.loadEventStart),
      total: String(t.loadEventEnd - t.navigationStart)
    };
    window._dsbridge.call('XSDebugApi.performance', JSON.stringify({ data: JSON.stringify(data) }));
  }
  if (document.readyState === 'complete') setTimeout(report, 0);
  else window.addEventListener('load', function () { setTimeout(report, 0); });
})();
