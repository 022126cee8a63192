package com.velrodor.rapidito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void arrancaElPuenteConElActualizadorYCargaLaDireccionLocal() {
        Pagina pagina = new Pagina();

        assertNotNull(pagina.actividad.getBridge().getPlugin("Actualizador"));
        assertEquals("https://localhost", pagina.webView.getLastLoadedUrl());
        assertEquals("Rapidito", pagina.actividad.getString(R.string.app_name));
    }
}
