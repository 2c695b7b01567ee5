// The SDK's MRAID 2.0 bridge, used when MWXSettings.activeMRAID is not "3.0". MraidView puts it ahead
// of the ad's markup. The ad calls the mraid object; the SDK sets the state through the _set* hooks and
// _fireEvent; the ad's requests reach the SDK as navigations to mraid://command?key=value (values
// URI-encoded), one hidden frame each.
(function (window) {
    var mraid = window.mraid = {};
    var state = "loading";
    var placementType = "inline";
    var viewable = false;
    var debug = false;
    var expandProperties = {width: 0, height: 0, useCustomClose: false, isModal: true};
    var orientationProperties = {allowOrientationChange: true, forceOrientation: "none"};
    var resizeProperties = {width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: "top-right", allowOffscreen: true};
    var currentPosition = {x: 0, y: 0, width: 0, height: 0};
    var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
    var maxSize = {width: 0, height: 0};
    var screenSize = {width: 0, height: 0};
    var features = {};
    var listeners = {};

    function copy(object) {
        var result = {};
        for (var key in object) {
            result[key] = object[key];
        }
        return result;
    }

    function take(target, source, keys) {
        for (var i = 0; i < keys.length; i++) {
            if (source && source[keys[i]] !== undefined) {
                target[keys[i]] = source[keys[i]];
            }
        }
    }

    // Sends one command to the SDK. Parameters left undefined or null are not sent.
    mraid._call = function (command, params) {
        var query = [];
        for (var key in params) {
            if (params[key] !== undefined && params[key] !== null) {
                query.push(key + "=" + encodeURIComponent(String(params[key])));
            }
        }
        var url = "mraid://" + command + (query.length ? "?" + query.join("&") : "");
        if (debug) {
            window.console.log("mraid: " + url);
        }
        var frame = window.document.createElement("iframe");
        frame.style.display = "none";
        frame.src = url;
        window.document.documentElement.appendChild(frame);
        window.setTimeout(function () {
            if (frame.parentNode) {
                frame.parentNode.removeChild(frame);
            }
        }, 1000);
    };

    // The SDK's side.
    mraid._setDebug = function (on) { debug = !!on; };
    mraid._setState = function (value) { state = value; };
    mraid._setPlacementType = function (value) { placementType = value; };
    mraid._setIsViewable = function (value) { viewable = !!value; };
    mraid._setExpandPropertyUseCustomClose = function (value) { expandProperties.useCustomClose = !!value; };
    mraid._setOrientationPropertyAllowOrientationChange = function (value) { orientationProperties.allowOrientationChange = !!value; };
    mraid._setOrientationPropertyForceOrientation = function (value) { orientationProperties.forceOrientation = value; };
    mraid._setResizePropertyCustomClosePosition = function (value) { resizeProperties.customClosePosition = value; };
    mraid._setResizePropertyAllowOffscreen = function (value) { resizeProperties.allowOffscreen = !!value; };
    mraid._addFeature = function (feature) { features[feature] = true; };
    mraid._removeFeature = function (feature) { delete features[feature]; };
    mraid._setExpandSize = function (width, height) { expandProperties.width = width; expandProperties.height = height; };
    mraid._setResizePosition = function (x, y, width, height) {
        resizeProperties.offsetX = x; resizeProperties.offsetY = y;
        resizeProperties.width = width; resizeProperties.height = height;
    };
    mraid._setCurrentPosition = function (x, y, width, height) { currentPosition = {x: x, y: y, width: width, height: height}; };
    mraid._setDefaultPosition = function (x, y, width, height) { defaultPosition = {x: x, y: y, width: width, height: height}; };
    mraid._setMaxSize = function (width, height) { maxSize = {width: width, height: height}; };
    mraid._setScreenSize = function (width, height) { screenSize = {width: width, height: height}; };

    // Calls the ad's listeners for the event with the arguments that follow its name. A listener
    // that throws is reported and does not stop the others.
    mraid._fireEvent = function (event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(window, args);
            } catch (e) {
                mraid.elog(event + " listener: " + e);
            }
        }
    };

    // An error message that the SDK reports as the reason when the ad fails to load.
    mraid.elog = function (message) { mraid._call("elog", {message: message}); };

    // The ad's side.
    mraid.getVersion = function () { return "2.0"; };
    mraid.getState = function () { return state; };
    mraid.getPlacementType = function () { return placementType; };
    mraid.isViewable = function () { return viewable; };
    mraid.supports = function (feature) { return features[feature] === true; };
    mraid.getCurrentPosition = function () { return copy(currentPosition); };
    mraid.getDefaultPosition = function () { return copy(defaultPosition); };
    mraid.getMaxSize = function () { return copy(maxSize); };
    mraid.getScreenSize = function () { return copy(screenSize); };

    mraid.addEventListener = function (event, listener) {
        (listeners[event] = listeners[event] || []).push(listener);
    };

    // Without a listener, every listener of the event is removed.
    mraid.removeEventListener = function (event, listener) {
        var list = listeners[event] || [];
        for (var i = list.length - 1; i >= 0; i--) {
            if (!listener || list[i] === listener) {
                list.splice(i, 1);
            }
        }
    };

    mraid.open = function (url) { mraid._call("open", {url: url}); };
    mraid.expand = function (url) { mraid._call("expand", {url: url}); };
    mraid.close = function () { mraid._call("close"); };
    mraid.resize = function () { mraid._call("resize"); };

    mraid.getExpandProperties = function () { return copy(expandProperties); };
    mraid.setExpandProperties = function (properties) {
        take(expandProperties, properties, ["width", "height", "useCustomClose"]);
        mraid._call("expandProperties", {width: expandProperties.width, height: expandProperties.height,
            useCustomClose: expandProperties.useCustomClose});
    };
    mraid.useCustomClose = function (use) { mraid.setExpandProperties({useCustomClose: !!use}); };

    mraid.getOrientationProperties = function () { return copy(orientationProperties); };
    mraid.setOrientationProperties = function (properties) {
        take(orientationProperties, properties, ["allowOrientationChange", "forceOrientation"]);
        mraid._call("orientationProperties", orientationProperties);
    };

    mraid.getResizeProperties = function () { return copy(resizeProperties); };
    mraid.setResizeProperties = function (properties) {
        take(resizeProperties, properties, ["width", "height", "offsetX", "offsetY", "customClosePosition", "allowOffscreen"]);
        mraid._call("resizeProperties", resizeProperties);
    };
})(window);
