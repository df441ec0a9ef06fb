/*
 * Job that makes a Turnip driver from a URL the selected Vulkan driver, reusing an earlier
 * download when it can. work() looks up a cache entry keyed by the hex SHA-256 of the URL and
 * selects that file if its name still matches its content hash. Otherwise it downloads into the
 * part file, unpacks into the Turnip folder, selects the result and records the chosen file name
 * and title under the key. The part file is removed on every exit, and cancel() also fires the
 * CancellationSignal that download() listens to.
 */
package org.elranix.port.launcher;

import android.content.Context;
import android.os.CancellationSignal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Downloads a Turnip driver package, unpacks it and selects the driver. */
final class TurnipDownload extends Work.Job {
    private final Context context;
    private final String url;
    private final CancellationSignal cancellation = new CancellationSignal();
    /** Title of the installed driver. */
    String installedTitle;

    TurnipDownload(Context context, String title, String url) {
        super(59, Texts.fmt(context, 129, title),
              new File(context.getCacheDir(), "turnip-download.part"));
        this.context = context.getApplicationContext();
        this.url = url;
        this.file = title;
    }

    @Override
    void cancel() {
        super.cancel();
        cancellation.cancel();
    }

    @Override
    void work() throws Exception {
        try {
            check();
            String key = VulkanDriver.hex(MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8)));
            String name = State.get(context, "turnip-cache", key, "");
            File cached = new File(VulkanDriver.TURNIP.folder(context), name);
            // Reuse needs a libturnip-<64 hex>.so name, an existing file and a current hash equal
            // to the one in the name, so a changed or damaged file leads to a fresh download.
            if (name.matches("libturnip-[0-9a-f]{64}[.]so") && cached.isFile()
                    && name.equals("libturnip-" + VulkanDriver.sha(cached) + ".so")) {
                check();
                installedTitle = VulkanDriver.TURNIP.select(context, cached,
                        State.get(context, "turnip-cache", name + ".title", name));
                return;
            }
            TurnipReleases.download(context, url, target, TurnipReleases.MAX_BYTES, cancellation, this);
            check();
            File folder = VulkanDriver.TURNIP.folder(context);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            String[] entry = VulkanDriver.TURNIP.unpack(target, file, folder);
            check();
            installedTitle = VulkanDriver.TURNIP.select(context, new File(folder, entry[0]), entry[1]);
            String chosen = VulkanDriver.TURNIP.chosen(context).getName();
            // The URL key maps to the chosen file name, and name + ".title" to its title; these
            // are the entries the reuse branch reads.
            if (!State.update(context, "turnip-cache", properties -> {
                properties.setProperty(key, chosen);
                properties.setProperty(chosen + ".title", installedTitle);
            })) {
                throw new IOException("cannot save the driver cache");
            }
        } finally {
            // deleteOnExit is the fallback when the part file cannot be removed right away.
            if (target.exists() && !target.delete()) {
                target.deleteOnExit();
            }
        }
    }
}
