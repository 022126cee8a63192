package com.velrodor.rapidito;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Not a test: the README's start command. Starts the app as a phone would, plays its page's calls to
 * Actualizador with the address given as -Durl=..., and prints what the page and the installer receive.
 */
@RunWith(RobolectricTestRunner.class)
public class Probar {
    @Test
    public void probar() throws Exception {
        Pagina pagina = new Pagina();
        System.out.println("versionActual: " + pagina.llamar("versionActual", new JSObject()));

        JSObject opciones = new JSObject();
        // Without -Durl an empty url is sent.
        opciones.put("url", System.getProperty("url", ""));
        System.out.println("instalar: " + pagina.llamar("instalar", opciones));

        ShadowDownloadManager descargas = shadowOf((DownloadManager) pagina.actividad.getSystemService(Context.DOWNLOAD_SERVICE));
        // A refused address enqueues nothing, so stop after printing the refusal.
        if (descargas.getRequestCount() == 0) return;
        // Mark the download successful and signal id 0, so the installer opens as if the file had
        // arrived.
        shadowOf(descargas.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        pagina.terminarDescarga(0);
        Intent instalador = shadowOf(pagina.actividad.getApplication()).getNextStartedActivity();
        System.out.println("instalador: " + instalador.getAction() + " " + instalador.getData() + " " + instalador.getType());
    }
}
