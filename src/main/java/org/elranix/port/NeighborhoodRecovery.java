/*
 * Records which neighborhood package a game session concerned, and later offers to move that
 * package, or its whole neighborhood folder, into a Recovery folder. `record` feeds `save`, which
 * uses `resolve` to check the profile, walk a fixed folder path and pick one package from the
 * identity lines. `save` then writes a properties record with a random token and the package's
 * SHA-256. `addAction` calls `load` to build the dialog, and `confirm` runs `move` on a worker
 * thread. `move` reloads the record and checks the token, file and hash before moving anything.
 * `save`, `move` and `clear` share one lock file and the class monitor, so record changes never
 * interleave.
 */
package org.elranix.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.elranix.port.launcher.Launch;

final class NeighborhoodRecovery {
 private static final String RECORD = "neighborhood-recovery.properties";
 /**
  * Accepts exactly "userdata", or "userdata-qa-" followed by 1 to 64 letters, digits, underscores
  * or hyphens, e.g. "userdata-qa-test_1".
  */
 private static final Pattern PROFILE = Pattern.compile("userdata(?:-qa-[A-Za-z0-9_-]{1,64})?");
 /**
  * A neighborhood id is one letter then 3 to 6 digits, e.g. "N001"; it contains no underscore.
  */
 private static final Pattern ID = Pattern.compile("[A-Za-z][0-9]{3,6}");
 /**
  * Id, underscore, a neighborhood or numbered sub-area kind, then ".package", matched
  * case-insensitively, e.g. "n001_Suburb2.package".
  */
 private static final Pattern PACKAGE = Pattern.compile("[A-Za-z][0-9]{3,6}_(?:Neighborhood|Suburb[0-9]+|University[0-9]+|Downtown[0-9]+|Vacation[0-9]+)\\.package", Pattern.CASE_INSENSITIVE);
 /**
  * Immutable result of resolve or load; token is a fresh UUID per saved record, and hash is
  * lowercase hex SHA-256 or "missing" when the package file was absent.
  */
 static final class Entry {
  final File profile;
  final File folder;
  final File file;
  final String token;
  final String hash;

  Entry(File profile, File folder, File file, String token, String hash) {
   this.profile = profile;
   this.folder = folder;
   this.file = file;
   this.token = token;
   this.hash = hash;
  }
 }

 private static File base() {
  return new File(Environment.getExternalStorageDirectory(), "Sims2");
 }

 private static File marker(File files) {
  return new File(files, RECORD);
 }

 /**
  * Resources resolved in the launcher-selected language instead of the device locale.
  */
 private static Context strings(Activity activity) {
  Configuration config = new Configuration(activity.getResources().getConfiguration());
  config.setLocale(Locale.forLanguageTag(Launch.language(activity)));
  return activity.createConfigurationContext(config);
 }

 /**
  * Takes the same lock file as save and move, so deleting the record cannot land in the middle of
  * either; failures are only logged.
  */
 static synchronized void clear(Context context) {
  File files = context.getFilesDir();
  try (RandomAccessFile guard = new RandomAccessFile(new File(files, RECORD + ".lock"), "rw");
    FileLock ignored = guard.getChannel().lock();) {
   Files.deleteIfExists(marker(files).toPath());
  } catch (IOException | RuntimeException error) {
   Log.w("Sims2", "Cannot clear neighborhood recovery", error);
  }
 }

 /**
  * Failures are logged and swallowed so the caller continues without a recovery record.
  */
 static void record(Context context, File save, String pack) {
  try {
   save(context.getFilesDir(), base(), save, pack);
  } catch (IOException | RuntimeException error) {
   Log.w("Sims2", "Neighborhood recovery unavailable", error);
  }
 }

 /**
  * Rejects the profile unless its name fits PROFILE, its canonical parent is the canonical base,
  * its canonical name equals the given name, and it is not a symbolic link; returns the canonical
  * path.
  */
 private static File profile(File base, File profile) throws IOException {
  File parent = base.getCanonicalFile();
  File path = profile.getCanonicalFile();
  if (!PROFILE.matcher(profile.getName()).matches()
    || !parent.equals(path.getParentFile())
    || !path.getName().equals(profile.getName())
    || Files.isSymbolicLink(profile.toPath()))
   throw new IOException("Invalid recovery profile");
  return path;
 }

 /**
  * Rejects the path when its canonical form differs from its absolute form (a link or ".."
  * resolves elsewhere) or when it is itself a link; the path need not exist.
  */
 private static File child(File parent, String name) throws IOException {
  File child = new File(parent, name);
  if (!child.getCanonicalFile().equals(child.getAbsoluteFile())
    || Files.isSymbolicLink(child.toPath()))
   throw new IOException("Recovery path is redirected");
  return child;
 }

 private static File root(File profile) throws IOException {
  File result = profile;
  String[] levels = {"Documents", "EA Games", "The Sims 2 Legacy", "Neighborhoods"};
  for (String name : levels) result = child(result, name);
  return result;
 }

 /**
  * Matches names case-insensitively. Two entries differing only in case are ambiguous. With no
  * match, or an unlistable parent, it falls back to the given spelling, which may not exist.
  */
 private static File existingChild(File parent, String name) throws IOException {
  File[] children = parent.listFiles();
  File result = null;
  if (children != null) for (File child : children) {
   if (!child.getName().equalsIgnoreCase(name)) continue;
   if (result != null) throw new IOException("Ambiguous recovery path");
   result = child(parent, child.getName());
  }
  return result != null ? result : child(parent, name);
 }

 private static Entry resolve(File base, File profile, String pack)
   throws IOException {
  profile = profile(base, profile);
  File root = root(profile);
  // Input is capped at 1024 characters and read as one candidate per line.
  if (pack == null || pack.length() > 1024) throw new IOException("Missing neighborhood identity");
  File selected = null;
  int rank = 0;
  // Each line becomes its last path component. "C:\x\N001\" gives "N001", rank 1, read as
  // "N001_Neighborhood.package". "N001_Suburb1" gives rank 2. "N001_Suburb1.package" stays as is
  // at rank 3. Lines fitting none of these are ignored.
  for (String line : pack.replace('\\','/').split("\n")) {
   String value = line.trim();
   while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
   String name = value.substring(value.lastIndexOf('/') + 1);
   // Later, more specific forms (full package name) win over a bare neighborhood id
   int candidateRank;
   if (ID.matcher(name).matches()) {
    name += "_Neighborhood.package"; candidateRank = 1;
   } else if (PACKAGE.matcher(name + ".package").matches()) {
    name += ".package"; candidateRank = 2;
   } else candidateRank = 3;
   if (PACKAGE.matcher(name).matches()) {
    // The text before the first underscore is the id, because ID contains no underscore.
    File id = existingChild(root, name.substring(0, name.indexOf('_')));
    File file = existingChild(id, name);
    // A higher rank replaces the selection. An equal rank naming a different file is ambiguous. A
    // repeat of the same file or a lower rank is ignored.
    if (candidateRank > rank) {
     selected = file; rank = candidateRank;
    } else if (candidateRank == rank && selected != null && !selected.equals(file))
     throw new IOException("Ambiguous neighborhood identity");
   }
  }
  // The neighborhood folder must exist; the package may be absent, but if present must be a
  // regular file.
  if (selected == null || !selected.getParentFile().isDirectory()
    || selected.exists() && !selected.isFile())
   throw new IOException("Neighborhood package not identified");
  return new Entry(profile, selected.getParentFile(), selected,
    UUID.randomUUID().toString(),
    selected.isFile() ? hash(selected) : "missing");
 }

 private static String hash(File file) throws IOException {
  try {
   MessageDigest digest = MessageDigest.getInstance("SHA-256");
   try (FileInputStream input = new FileInputStream(file)) {
    byte[] buffer = new byte[65536];
    // Streams the file in 64 KiB chunks, so large packages are never held in memory.
    for (int read; (read = input.read(buffer)) != -1; )
     digest.update(buffer, 0, read);
   }
   StringBuilder result = new StringBuilder();
   for (byte value : digest.digest())
    result.append(String.format(Locale.ROOT, "%02x", value & 255));
   return result.toString();
  } catch (NoSuchAlgorithmException error) {
   // Wrapped so callers handle a single exception type.
   throw new IOException(error);
  }
 }

 /**
  * The monitor is needed as well as the file lock, because FileLock.lock throws
  * OverlappingFileLockException when the same JVM already holds the lock.
  */
 static synchronized void save(File files, File base, File save, String pack)
   throws IOException {
  try (RandomAccessFile guard = new RandomAccessFile(new File(files, RECORD + ".lock"), "rw");
    FileLock ignored = guard.getChannel().lock();) {
   Entry entry = resolve(base, save, pack);
   Properties record = new Properties();
   // The profile is stored as a full canonical path; folder and package are stored as bare names
   // and rebuilt under the fixed root on load.
   record.setProperty("profile", entry.profile.getPath());
   record.setProperty("package", entry.file.getName());
   record.setProperty("folder", entry.folder.getName());
   record.setProperty("token", entry.token);
   record.setProperty("sha256", entry.hash);
   // The record is written and synced to a temporary file first, so an interrupted write never
   // replaces the existing record with a partial one.
   File temporary = new File(files, RECORD + ".tmp");
   try (FileOutputStream output = new FileOutputStream(temporary)) {
    record.store(output, null);
    output.getFD().sync();
   }
   Files.move(temporary.toPath(), marker(files).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
 }

 static Entry load(File files, File base)
   throws IOException {
  // Caps the size before parsing; a missing record has length 0 and then fails on open with
  // FileNotFoundException.
  if (marker(files).length() > 8192) throw new IOException("Invalid recovery record");
  Properties record = new Properties();
  try (FileInputStream input = new FileInputStream(marker(files))) { record.load(input); }
  // The recorded profile is checked again; an absent key gives an empty path, which fails PROFILE.
  File profile = profile(base, new File(record.getProperty("profile", "")));
  String folder = record.getProperty("folder", "");
  String name = record.getProperty("package", "");
  // The package must start with the folder id plus an underscore, ignoring case, e.g. folder
  // "N001" with "n001_Suburb1.package".
  if (!ID.matcher(folder).matches() || !PACKAGE.matcher(name).matches()
    || !name.regionMatches(true, 0, folder + "_", 0, folder.length() + 1))
   throw new IOException("Invalid recovery target");
  File pathFolder = child(root(profile), folder);
  File pathFile = child(pathFolder, name);
  String token = record.getProperty("token", "");
  String hash = record.getProperty("sha256", "");
  // The token must be 36 hex-or-hyphen characters, as in the UUID text form, and the hash must be
  // 64 hex digits or "missing".
  if (!token.matches("[0-9a-f-]{36}") || !hash.matches("[0-9a-f]{64}") && !hash.equals("missing")
    || !pathFolder.isDirectory() || pathFile.exists() && !pathFile.isFile())
   throw new IOException("Invalid recovery record");
  return new Entry(profile, pathFolder, pathFile, token, hash);
 }

 /**
  * Builds Recovery/<id>-<millis>-<8 UUID characters>/<name> without creating anything; child only
  * checks for redirection.
  */
 static File destination(Entry entry, boolean wholeNeighborhood) throws IOException {
  File folder = child(
    child(entry.profile, "Recovery"),
    entry.folder.getName() + "-" + System.currentTimeMillis() + "-" + UUID.randomUUID().toString().substring(0, 8));
  return new File(folder, (wholeNeighborhood ? entry.folder : entry.file).getName());
 }

 static synchronized void move(File files, File base, Entry entry, boolean wholeNeighborhood,
   File target) throws IOException {
  try (RandomAccessFile guard = new RandomAccessFile(new File(files, RECORD + ".lock"), "rw");
    FileLock ignored = guard.getChannel().lock();) {
   // Reloads under the lock; a different token, file or current hash means the record was replaced
   // or the package changed since the dialog was built.
   Entry current = load(files, base);
   String currentHash = current.file.isFile() ? hash(current.file) : "missing";
   if (!current.token.equals(entry.token)
     || !current.file.equals(entry.file) || !current.hash.equals(currentHash))
    throw new IOException("Neighborhood data changed; start the game again to check it");
   // The whole folder may be moved when the package is gone; a single file may not.
   if (!wholeNeighborhood && !current.file.isFile())
    throw new IOException("The package is already missing");
   File recovery = child(current.profile, "Recovery");
   File folder = target.getParentFile();
   // Only Recovery/<one folder>/<expected name> is accepted as a target.
   if (!recovery.equals(folder.getParentFile())
     || !target.getName().equals((wholeNeighborhood ? current.folder : current.file).getName()))
    throw new IOException("Invalid recovery destination");
   child(recovery, folder.getName());
   child(folder, target.getName());
   Files.createDirectories(recovery.toPath());
   // createDirectory fails if the folder already exists, so an earlier recovery folder is never
   // reused.
   Files.createDirectory(folder.toPath());
   Path source = (wholeNeighborhood ? current.folder : current.file).toPath();
   try {
    // Without options, the move fails if the target exists. On failure the newly made folder is
    // removed, and deleteIfExists leaves it if it is not empty.
    Files.move(source, target.toPath());
   } catch (IOException error) {
    Files.deleteIfExists(folder.toPath());
    throw error;
   }
   try {
    // The record is removed so recovery is not offered again; a failure here is only logged
    // because the move already happened.
    Files.deleteIfExists(marker(files).toPath());
   } catch (IOException error) {
    Log.w("Sims2", "Cannot clear completed recovery", error);
   }
  }
 }

 /**
  * Returns null when no valid record loads, meaning no recovery action. Otherwise it fills the
  * builder and returns a callback to run with the built dialog, since the buttons need that dialog
  * to dismiss it.
  */
 static Consumer<AlertDialog> addAction(Activity activity, AlertDialog.Builder builder) {
  Entry entry;
  try {
   entry = load(activity.getFilesDir(), base());
  } catch (IOException | RuntimeException error) {
   return null;
  }
  Context strings = strings(activity);
  LinearLayout layout = new LinearLayout(builder.getContext());
  layout.setOrientation(LinearLayout.VERTICAL);
  // A 20 dp side margin and 10 dp top and bottom; at density 2.0 that is 40 px and 20 px.
  int padding = Math.round(20f * activity.getResources().getDisplayMetrics().density);
  layout.setPadding(padding, padding / 2, padding, padding / 2);
  ScrollView scroller = new ScrollView(builder.getContext());
  scroller.addView(layout);
  TextView text = new TextView(builder.getContext());
  text.setTextSize(16);
  text.setText(strings.getString(R.string.neighborhood_recovery_cause, entry.folder.getName()));
  layout.addView(text);
  Button file = new Button(builder.getContext()); file.setAllCaps(false);
  file.setText(strings.getString(R.string.neighborhood_recovery_file));
  // The single-file option appears only if the package existed when the record was saved.
  if (!entry.hash.equals("missing")) layout.addView(file);
  Button town = new Button(builder.getContext()); town.setAllCaps(false);
  town.setText(strings.getString(R.string.neighborhood_recovery_town)); layout.addView(town);
  TextView paths = new TextView(builder.getContext()); paths.setTextSize(12);
  paths.setTextIsSelectable(true);
  paths.setText(strings.getString(R.string.neighborhood_recovery_paths, entry.file.getPath(), new File(entry.profile, "Recovery").getPath()));
  layout.addView(paths);
  builder.setTitle(strings.getString(R.string.neighborhood_recovery_title)).setView(scroller)
    .setNeutralButton(null,null).setNegativeButton(null,null).setPositiveButton(strings.getString(R.string.close),null);
  return dialog -> {
   file.setOnClickListener(view -> confirm(activity, entry, false, dialog::dismiss));
   town.setOnClickListener(view -> confirm(activity, entry, true, dialog::dismiss));
  };
 }

 private static void confirm(Activity activity, Entry entry, boolean wholeNeighborhood,
   Runnable close) {
  File destination;
  try {
   // The destination is fixed before asking, so the paths shown are exactly the ones used by move.
   destination = destination(entry, wholeNeighborhood);
  } catch (IOException error) {
   result(activity, false, error.toString()); return;
  }
  File source = wholeNeighborhood ? entry.folder : entry.file;
  Context strings = strings(activity);
  String detail = strings.getString(wholeNeighborhood ? R.string.neighborhood_recovery_town_warning
    : R.string.neighborhood_recovery_file_warning) + "\n\n"
    + strings.getString(R.string.neighborhood_recovery_paths, source.getPath(), destination.getPath());
  new AlertDialog.Builder(activity, R.style.PortDialog).setTitle(strings.getString(R.string.neighborhood_recovery_confirm))
    .setMessage(detail).setNegativeButton(strings.getString(R.string.cancel), null)
    .setPositiveButton(strings.getString(R.string.neighborhood_recovery_remove), (dialog,which) -> {
     // A non-cancelable notice stays up while hashing and moving run on a separate thread, off the
     // UI thread.
     AlertDialog working = new AlertDialog.Builder(activity, R.style.PortDialog)
       .setMessage(strings.getString(R.string.neighborhood_recovery_working)).setCancelable(false).show();
     new Thread(() -> {
      String error;
      try {
       move(activity.getFilesDir(), base(), entry, wholeNeighborhood, destination);
       error = null;
      } catch (IOException | RuntimeException moveError) {
       // Uses the exception message if there is one, else its toString.
       error = moveError.getMessage() != null ? moveError.getMessage() : moveError.toString();
      }
      String failure = error;
      // Back on the UI thread, success closes the recovery dialog; the result is shown only while
      // the activity is still alive.
      activity.runOnUiThread(() -> {
       working.dismiss();
       if (failure == null) close.run();
       if (!activity.isFinishing() && !activity.isDestroyed())
        result(activity, failure == null,
          failure == null ? strings.getString(R.string.neighborhood_recovery_paths,
            source.getPath(), destination.getPath()) : failure);
      });
     }, "Neighborhood recovery").start();
    }).show();
 }

 /**
  * On success the message is wrapped in the saved-location text; on failure it is shown as is.
  */
 private static void result(Activity activity, boolean success, String message) {
  Context strings = strings(activity);
  new AlertDialog.Builder(activity, R.style.PortDialog)
    .setTitle(strings.getString(success
      ? R.string.neighborhood_recovery_done : R.string.neighborhood_recovery_error))
    .setMessage(success ? strings.getString(R.string.neighborhood_recovery_saved, message)
      : message)
    .setPositiveButton(android.R.string.ok, null).show();
 }
}
