// Runs the injected script in a page whose Capacitor.Plugins.MunbynBulkPrint records its calls.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/public/native-ble-bridge.js'), 'utf8');

function page(plugins) {
  const window = { Capacitor: { Plugins: plugins } };
  vm.runInNewContext(script, { window });
  return window;
}

// A send that answers later, and fails on the call numbered failAt.
function printer(failAt) {
  const sent = [];
  let busy = false;
  const send = async (options) => {
    assert.ok(!busy, 'a slice was sent before the one before it had resolved');
    busy = true;
    sent.push(options);
    await new Promise((resolve) => setImmediate(resolve));
    busy = false;
    if (sent.length === failAt) throw new Error('Native bulk write timed out.');
  };
  return { sent, plugin: { send } };
}

const payload = Array.from({ length: 15000 }, (_, i) => (i % 251).toString(16).padStart(2, '0')).join('');
const options = { deviceId: 'AA:BB:CC:DD:EE:01', service: 'ff00', characteristic: 'ff02', value: payload, packetSize: 180 };

test('bulkPrint hands a long payload to MunbynBulkPrint.send in ordered slices', async () => {
  const { sent, plugin } = printer();
  await page({ MunbynBulkPrint: plugin }).BeldaFenNative.bulkPrint(options);

  assert.deepStrictEqual(sent.map((o) => o.value.length), [12000, 12000, 6000]);
  assert.strictEqual(sent.map((o) => o.value).join(''), payload);
  assert.deepStrictEqual({ ...sent[2], value: '' }, { ...options, value: '', paceMs: undefined });
});

test('bulkPrint rejects with the first rejection and sends nothing after it', async () => {
  const { sent, plugin } = printer(2);
  await assert.rejects(page({ MunbynBulkPrint: plugin }).BeldaFenNative.bulkPrint(options), /timed out/);
  assert.strictEqual(sent.length, 2);
});

test('BeldaFenNative is defined once per page, and only where the plugin is', () => {
  const window = page({ MunbynBulkPrint: printer().plugin });
  const first = window.BeldaFenNative;
  vm.runInNewContext(script, { window });
  assert.strictEqual(window.BeldaFenNative, first);
  assert.strictEqual(page({}).BeldaFenNative, undefined);
});
