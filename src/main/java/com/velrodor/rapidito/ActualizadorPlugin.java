/*
 * Gives the web layer two calls through a Capacitor plugin named "Actualizador": one reports the
 * installed app's version, the other downloads an update package with the system DownloadManager
 * and opens the package installer on it. The install call resolves as soon as the download is
 * queued and its receiver is registered. The installer is launched later, from a broadcast
 * receiver kept in a field, which unregisters itself after handling the completion broadcast for
 * its own download.
 */
package com.velrodor.rapidito;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "Actualizador")
public class ActualizadorPlugin extends Plugin {
    /**
     * Set by instalar and reset to null once it has handled its download's completion.
     */
    private BroadcastReceiver receptor;

    @PluginMethod
    public void versionActual(PluginCall call) {
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // From API 28 the long version code is read; older releases only expose the int field.
            long codigo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            JSObject resultado = new JSObject();
            resultado.put("versionCode", codigo);
            resultado.put("versionName", info.versionName);
            call.resolve(resultado);
        } catch (Exception error) {
            // Failures such as the package lookup throwing reject the call with the cause
            // attached.
            call.reject("No se pudo consultar la versión instalada", error);
        }
    }

    @PluginMethod
    public void instalar(PluginCall call) {
        // A missing url falls back to an empty string, which fails the pattern below and is
        // rejected.
        String url = call.getString("url", "");
        // Only downloads from the app's own update endpoints are accepted
        if (!url.matches("^https://(app|conductor)\\.viajes\\.example/api/actualizaciones/(pasajero|conductor)/apk$")) {
            call.reject("Dirección de actualización no autorizada");
            return;
        }

        try {
            File directorio = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File apk = new File(directorio, "rapidito-actualizacion.apk");
            // The receiver installs from this exact path, so any copy left by an earlier update is
            // removed first.
            if (apk.exists()) apk.delete();

            // The download goes to the same app-specific directory and file name as apk above.
            DownloadManager.Request solicitud = new DownloadManager.Request(Uri.parse(url))
                .setTitle("Actualizando Rapidito")
                .setDescription("Descargando la versión más reciente")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "rapidito-actualizacion.apk");

            DownloadManager gestor = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is what ties the completion broadcast to this download.
            long descargaId = gestor.enqueue(solicitud);

            receptor = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts with another id, or none (-1), are ignored and the receiver stays
                    // registered.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != descargaId) return;
                    try (Cursor descarga = gestor.query(new DownloadManager.Query().setFilterById(descargaId))) {
                        // A failed or cancelled download also ends with this broadcast: only a finished one goes to the installer
                        if (!descarga.moveToFirst() || descarga.getInt(descarga.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL) return;
                        // A content URI from the FileProvider is needed because a file path cannot
                        // be handed to another app on newer Android. The authority must match a
                        // provider declared for this package.
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
                        Intent instalar = new Intent(Intent.ACTION_VIEW);
                        instalar.setDataAndType(uri, "application/vnd.android.package-archive");
                        // NEW_TASK lets a non-activity context start the installer, and the grant
                        // lets it read the URI.
                        instalar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(instalar);
                    } finally {
                        try {
                            // Runs after every matching broadcast, including the early return
                            // above, so each receiver handles a single completion. Unregister
                            // errors are swallowed.
                            context.unregisterReceiver(this);
                        } catch (Exception ignored) {}
                        receptor = null;
                    }
                }
            };

            IntentFilter filtro = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // API 33 added the export flag for runtime receivers. Below that level, the older
            // two-argument form is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getContext().registerReceiver(receptor, filtro, Context.RECEIVER_NOT_EXPORTED);
            else getContext().registerReceiver(receptor, filtro);

            JSObject resultado = new JSObject();
            resultado.put("iniciada", true);
            // This reports that the download was queued, not that it was installed.
            call.resolve(resultado);
        } catch (Exception error) {
            call.reject("No se pudo descargar la actualización", error);
        }
    }
}
