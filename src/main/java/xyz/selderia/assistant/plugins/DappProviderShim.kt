package xyz.selderia.assistant.plugins

/**
 * EIP-1193 provider shim injected into dapp pages.
 *
 * It installs `window.ethereum` (flagged `isMetaMask`), a legacy
 * `window.web3.currentProvider`, and announces itself through EIP-6963.
 *
 * Every `request` posts `{ id, method, params }` as a JSON string to the
 * `SeldeRiaProvider` channel and resolves a promise when the host calls
 * `window.__selderiaResolve(id, result, error)`. Provider events arrive as
 * `window.__selderiaEmit(event, data)`.
 *
 * `__CHAIN_ID_HEX__` is a placeholder for the chain id in hex.
 */
const val DAPP_PROVIDER_SHIM: String =
    """
(function () {
  if (window.__selderiaProviderInstalled) return;
  window.__selderiaProviderInstalled = true;

  var pending = {};
  var seq = 0;
  var listeners = {};

  function post(msg) {
    // SeldeRiaProvider is the addWebMessageListener channel; postMessage takes a string.
    window.SeldeRiaProvider.postMessage(JSON.stringify(msg));
  }

  function emit(event, data) {
    var set = listeners[event];
    if (!set) return;
    for (var i = 0; i < set.length; i++) {
      try { set[i](data); } catch (e) {}
    }
  }

  var provider = {
    isSeldeRia: true,
    // Many dapps gate wallet-specific code paths on this flag rather than on
    // feature detection; without it they fall back to a WalletConnect QR.
    isMetaMask: true,
    chainId: '__CHAIN_ID_HEX__',
    networkVersion: String(parseInt('__CHAIN_ID_HEX__', 16)),
    selectedAddress: null,

    request: function (args) {
      var id = 'dapp-' + (++seq);
      return new Promise(function (resolve, reject) {
        pending[id] = { resolve: resolve, reject: reject };
        post({ id: id, method: args && args.method, params: (args && args.params) || [] });
      });
    },

    // Legacy callback forms. Old dapps (and some bundled SDKs) still call these.
    send: function (a, b) {
      if (typeof a === 'string') return provider.request({ method: a, params: b || [] });
      if (typeof b === 'function') return provider.sendAsync(a, b);
      return provider.request(a);
    },
    sendAsync: function (payload, cb) {
      provider.request(payload).then(
        function (result) { cb(null, { id: payload.id, jsonrpc: '2.0', result: result }); },
        function (err) { cb(err, null); }
      );
    },
    enable: function () { return provider.request({ method: 'eth_requestAccounts' }); },

    on: function (event, cb) {
      (listeners[event] = listeners[event] || []).push(cb);
      return provider;
    },
    removeListener: function (event, cb) {
      var set = listeners[event];
      if (!set) return provider;
      listeners[event] = set.filter(function (f) { return f !== cb; });
      return provider;
    },
    removeAllListeners: function (event) {
      if (event === undefined) listeners = {}; else delete listeners[event];
      return provider;
    },
  };

  // Called by the host with the app's answer to a request.
  window.__selderiaResolve = function (id, result, error) {
    var entry = pending[id];
    if (!entry) return;
    delete pending[id];
    if (error) {
      var err = new Error(error.message || 'request failed');
      err.code = error.code;
      entry.reject(err);
    } else {
      entry.resolve(result);
    }
  };

  // Called by the host to push an EIP-1193 provider event.
  window.__selderiaEmit = function (event, data) {
    if (event === 'chainChanged') {
      provider.chainId = data;
      provider.networkVersion = String(parseInt(data, 16));
    }
    if (event === 'accountsChanged') {
      provider.selectedAddress = (data && data[0]) || null;
    }
    emit(event, data);
  };

  window.ethereum = provider;
  window.web3 = { currentProvider: provider };

  // EIP-6963: the modern discovery path, alongside the window.ethereum legacy one.
  var info = {
    uuid: '5f1c2e94-3b7a-4c8d-9e6f-0a1b2c3d4e5f',
    name: 'SeldeRia Assistant',
    icon: 'data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciLz4=',
    rdns: 'xyz.selderia.assistant',
  };
  function announce() {
    window.dispatchEvent(new CustomEvent('eip6963:announceProvider', {
      detail: Object.freeze({ info: info, provider: provider }),
    }));
  }
  window.addEventListener('eip6963:requestProvider', announce);
  announce();

  window.dispatchEvent(new Event('ethereum#initialized'));
})();
"""
