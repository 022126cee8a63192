package com.velrodor.rapidito;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Plays the app's web page: starts MainActivity as a phone would and calls the plugin as native-bridge.js does. */
final class Pagina {
    final MainActivity actividad;
    final ShadowWebView webView;
    private final MessageHandler puente;
    private int llamadas;

    Pagina() {
        // The phone's system WebView, which Capacitor's Bridge checks at start
        PackageInfo webViewDelSistema = new PackageInfo();
        webViewDelSistema.packageName = "com.google.android.webview";
        webViewDelSistema.versionName = "120.0.6099.230";
        // Must be set before the activity is built, because the Bridge checks it during setup.
        ShadowWebView.setCurrentWebViewPackage(webViewDelSistema);
        actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(actividad.getBridge().getWebView());
        // This is the object the page's script reaches as androidBridge. Posting to it is what a
        // page call does.
        puente = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /** Posts the call to the androidBridge interface and returns what window.Capacitor.fromNative receives. */
    JSONObject llamar(String metodo, JSObject opciones) throws Exception {
        // Each call gets a fresh callbackId, so a reply to an earlier call is never taken for this
        // one.
        String id = String.valueOf(++llamadas);
        JSObject mensaje = new JSObject();
        mensaje.put("type", "message");
        mensaje.put("callbackId", id);
        mensaje.put("pluginId", "Actualizador");
        mensaje.put("methodName", metodo);
        mensaje.put("options", opciones);
        puente.postMessage(mensaje.toString());
        // The reply can arrive after postMessage returns. Idle and poll up to 500 times, 10 ms
        // apart (about 5 s), before failing.
        for (int intento = 0; intento < 500; intento++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            // Only the last evaluated script is checked. The JSON reply is its argument between
            // the first '(' and the last ')'.
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("La página no recibió respuesta de " + metodo);
    }

    /** Plays DownloadManager's broadcast that the download with this id has finished. */
    void terminarDescarga(long id) {
        actividad.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idle so the receiver runs before the caller checks for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
