// Evaluated by MainActivity 400 ms after each page load. Gives the page
// window.BeldaFenNative.bulkPrint(options), which hands a hex payload to the native
// MunbynBulkPrint plugin in slices that its send accepts, one after the other.
(function () {
  var plugins = window.Capacitor && window.Capacitor.Plugins;
  var printer = plugins && plugins.MunbynBulkPrint;
  // Defined once per page; a page without the plugin gets nothing.
  if (!printer || window.BeldaFenNative) return;

  // MunbynBulkPrint.send takes at most 12000 hex characters (6000 bytes) a call.
  var MAX_HEX_CHARS = 12000;

  window.BeldaFenNative = {
    bulkPrint: function (options) {
      var value = options.value;
      var slices = [];
      for (var offset = 0; typeof value === 'string' && offset < value.length; offset += MAX_HEX_CHARS) {
        slices.push(value.slice(offset, offset + MAX_HEX_CHARS));
      }
      // An empty or missing value goes as it is: the plugin answers for it.
      if (slices.length === 0) slices.push(value);

      // Each slice is sent once the one before has resolved; the first rejection ends the chain.
      return slices.reduce(function (previous, slice) {
        return previous.then(function () {
          return printer.send({
            deviceId: options.deviceId,
            service: options.service,
            characteristic: options.characteristic,
            value: slice,
            packetSize: options.packetSize,
            paceMs: options.paceMs,
          });
        });
      }, Promise.resolve()).then(function () {});
    },
  };
})();
