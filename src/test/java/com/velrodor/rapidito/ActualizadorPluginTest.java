/*
 * Drives the Actualizador plugin through the same bridge messages the web page sends, then checks
 * its replies, the downloads it queues and the installer it starts. Each test gets a fresh Pagina
 * from arrancar, so the shadow download manager and application hold only that test's requests and
 * started activities.
 */
package com.velrodor.rapidito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorPluginTest {
    /**
     * The only address these tests expect instalar to accept; the rejected address differs from it
     * only in the host.
     */
    private static final String DIRECCION = "https://conductor.viajes.example/api/actualizaciones/pasajero/apk";

    private Pagina pagina;
    private ShadowDownloadManager descargas;
    private ShadowApplication aplicacion;

    @Before
    public void arrancar() {
        pagina = new Pagina();
        descargas = shadowOf((DownloadManager) pagina.actividad.getSystemService(Context.DOWNLOAD_SERVICE));
        aplicacion = shadowOf(pagina.actividad.getApplication());
    }

    @Test
    public void versionActualDevuelveLaVersionDelManifiesto() throws Exception {
        JSONObject respuesta = pagina.llamar("versionActual", new JSObject());

        // The whole reply is the failure message, so an error payload shows up if the call fails.
        assertTrue(respuesta.toString(), respuesta.getBoolean("success"));
        assertEquals(1, respuesta.getJSONObject("data").getLong("versionCode"));
        assertEquals("1.0", respuesta.getJSONObject("data").getString("versionName"));
    }

    @Test
    public void instalarRechazaDireccionesAjenasYLlamadasSinDireccion() throws Exception {
        JSObject ajena = new JSObject();
        ajena.put("url", "https://otro.example/api/actualizaciones/pasajero/apk");

        // A foreign host and an options object with no url key must both give the same rejection
        // message.
        for (JSObject opciones : new JSObject[] { ajena, new JSObject() }) {
            JSONObject respuesta = pagina.llamar("instalar", opciones);
            assertFalse(respuesta.getBoolean("success"));
            assertEquals("Dirección de actualización no autorizada", respuesta.getJSONObject("error").getString("message"));
        }
        // A rejected call must also queue no download, not just report failure.
        assertEquals(0, descargas.getRequestCount());
    }

    @Test
    public void instalarDescargaYAbreElInstaladorAlTerminarEsaDescarga() throws Exception {
        JSObject opciones = new JSObject();
        opciones.put("url", DIRECCION);

        JSONObject respuesta = pagina.llamar("instalar", opciones);

        assertTrue(respuesta.getJSONObject("data").getBoolean("iniciada"));
        ShadowDownloadManager.ShadowRequest solicitud = shadowOf(descargas.getRequest(0));
        assertEquals(DIRECCION, solicitud.getUri().toString());
        // Only the file name under the Download folder is checked; the path before it is left
        // open.
        assertTrue(solicitud.getDestination().getPath().endsWith("/Download/rapidito-actualizacion.apk"));

        // A completion broadcast for an id other than the queued request's must not open the
        // installer.
        pagina.terminarDescarga(1);
        assertNull(aplicacion.getNextStartedActivity());

        // The status is set before the matching broadcast, since the installer should open only
        // after a successful download.
        solicitud.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        pagina.terminarDescarga(0);
        Intent instalador = aplicacion.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalador.getAction());
        // The APK reaches the installer as a file provider content URI under descargas, readable
        // through the permission flag checked below.
        assertEquals("content://com.velrodor.rapidito.fileprovider/descargas/rapidito-actualizacion.apk", instalador.getData().toString());
        assertEquals("application/vnd.android.package-archive", instalador.getType());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, instalador.getFlags());
    }

    @Test
    public void instalarNoAbreElInstaladorSiLaDescargaFalla() throws Exception {
        JSObject opciones = new JSObject();
        opciones.put("url", DIRECCION);
        pagina.llamar("instalar", opciones);

        // Same id as the successful case, so only the status differs.
        shadowOf(descargas.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        pagina.terminarDescarga(0);
        assertNull(aplicacion.getNextStartedActivity());
    }
}
