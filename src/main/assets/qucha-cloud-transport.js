// Gives the page window.quchaCloudRequest(path, options): one request to window.__QUCHA_CLOUD_URL__
// through window.QuchaNet.request, which is looked up at call time. Safe to run again.
(function () {
  if (window.quchaCloudRequest) return;
  window.quchaCloudRequest = function (path, options) {
    var base = String(window.__QUCHA_CLOUD_URL__ || '');
    var host = base.replace(/^https:\/\//, '').split(/[\/:?#]/)[0];
    var req = Object.assign({}, options || {}, { base: base, host: host, path: path || '/' });
    return window.QuchaNet.request(req);
  };
})();
