window.nativeBridge = window.nativeBridge || {};
