/*
 * Runs as a JavaFX background task that extracts a zip archive into a staging directory and then
 * moves each extracted file into a destination directory. It returns true only after that move
 * loop ends without cancellation. The status property chooses what messageListener writes to the
 * install pane. updateMessage queues that listener on the application thread after each step, and
 * changes to currentFile request it too. The move phase runs only if the archive held at least one
 * entry, and it retries a locked file once a second until the file moves or the task is cancelled.
 * Any IOException from either phase ends the task with the error status and false.
 */
package com.gartalin.updater.file;

import com.gartalin.updater.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;

public class UnzipFileTask extends Task<Boolean> {

    /**
     * These are the status codes that messageListener's switch reads. STATUS_NOTHING has no case,
     * so a redraw before extraction starts would show "Unknown Status (0)" through the default
     * branch.
     */
    private static final int STATUS_ERROR = -2;
    private static final int STATUS_CANCELLED = -1;
    private static final int STATUS_NOTHING = 0;
    private static final int STATUS_UNZIPPING = 1;
    private static final int STATUS_MOVING = 2;
    private static final int STATUS_BUSY = 3;
    private static final int STATUS_COMPLETED = 5;

    /**
     * call() reassigns this to end with a separator, so it cannot be final.
     */
    private String unzipDirName;
    private String copyToDirName;
    private final File zipFile;

    private final IntegerProperty status;
    private final LongProperty currentFileProgress;
    private final LongProperty currentFileLength;
    private final StringProperty currentFile;
    /**
     * This is true while a redraw runnable is queued. updateMessage sets it and the runnable
     * clears it, so a burst of messages collapses into one redraw.
     */
    private final AtomicBoolean redrawPending = new AtomicBoolean();

    /**
     * Field initializers such as messageListener run before this body, so every listener already
     * exists when it is registered.
     */
    public UnzipFileTask(File ZipFile, String UnzipDirectory, String CopyToDirectory) {
        this.zipFile = ZipFile;
        this.unzipDirName = UnzipDirectory;
        this.copyToDirName = CopyToDirectory;

        messageProperty().addListener(messageListener);

        status = new SimpleIntegerProperty();
        status.setValue(STATUS_NOTHING);
        status.addListener(statusListener);

        currentFile = new SimpleStringProperty();
        currentFile.addListener(currentFileListener);

        currentFileProgress = new SimpleLongProperty();
        currentFileLength = new SimpleLongProperty();
    }

    @Override
    protected Boolean call() throws Exception {
        // One 1 KB buffer is reused for every entry.
        byte[] buffer = new byte[1024];
        ZipInputStream zis = null;
        FileOutputStream fos = null;

        try {
            status.setValue(STATUS_UNZIPPING);
            if (unzipDirName != null && !unzipDirName.isEmpty()) {
                File folder = new File(unzipDirName);
                if (folder.exists()) {
                    folder.delete();
                }
                folder.mkdirs();

                // The trailing separator lets entry names be appended directly, and lets the move
                // step cut this prefix off the listed paths.
                unzipDirName = unzipDirName + File.separator;
            }
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze = null;
            File newFile = null;
            // baseDir is the root that every entry must resolve inside. An empty staging name
            // makes it the working directory.
            File baseDir = new File(unzipDirName != null && !unzipDirName.isEmpty() ? unzipDirName : "").getAbsoluteFile();

            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();
                newFile = new File(unzipDirName + fileName);

                // This rejects entries such as "../x" whose canonical path leaves baseDir, and it
                // aborts the whole extraction with an IOException.
                if (!isInsideDirectory(baseDir, newFile)) {
                    zis.close();
                    throw new IOException("Entry is outside of the target directory: " + fileName);
                }

                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    continue;
                }

                currentFile.setValue(fileName);
                // A file entry can arrive before, or without, an entry for its folder, so its
                // parent directories are created here.
                newFile.getParentFile().mkdirs();
                fos = new FileOutputStream(newFile);
                int len;
                currentFileLength.setValue(ze.getSize());
                long currentSize = 0;
                int updateDisplay = 0;
                // Progress is stored after every chunk. updateDisplay is never reset, so from the
                // eleventh chunk on every chunk requests a redraw, while redrawPending keeps at
                // most one redraw queued.
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                    currentSize += len;
                    currentFileProgress.setValue(currentSize);
                    if (++updateDisplay > 10) {
                        updateMessage(null);
                    }
                }
                // A final message after each entry lets the display show that entry's full
                // progress.
                updateMessage(null);
                fos.close();
            }
            zis.closeEntry();
            zis.close();

            // newFile stays null only when the archive has no entries at all. In that case the
            // method skips the move and returns false.
            if (newFile != null) {
                status.setValue(STATUS_MOVING);
                updateMessage(null);
                File destination = new File(copyToDirName);
                destination.mkdirs();
                File unzipDir = new File(unzipDirName);
                // The list holds full paths that begin with unzipDirName. The loop strips that
                // prefix to get each file's path under the destination.
                List<String> fileNames = getFilesInDir(unzipDir);

                for (String fileName : fileNames) {
                    // Files whose path contains this jar name stay in the staging directory and
                    // are never moved.
                    if (fileName.contains(File.separator + "FSI Client Updater.jar")) {
                        continue;
                    }

                    boolean completed = false;

                    // Retry while the target file is locked by a running client
                    while (!completed && !isCancelled()) {
                        try {
                            // For example, a staging name of "tmp/" and a listed path of
                            // "tmp/lib/a.jar" give "lib/a.jar".
                            String cleanFileName = fileName.substring(unzipDirName.length());

                            if (cleanFileName.startsWith(File.separator)) {
                                cleanFileName = cleanFileName.substring(File.separator.length());
                            }

                            updateMessage("Current File " + cleanFileName);
                            File origFile = new File(fileName);
                            File destFile = new File(destination, cleanFileName);
                            // This also creates a directory at destFile itself. REPLACE_EXISTING
                            // lets the move replace that empty directory with the file.
                            destFile.mkdirs();
                            Files.move(origFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            completed = true;
                        } catch (FileSystemException e) {
                            // A file counts as locked only when the exception text contains "used
                            // by another process". Any other file-system error goes to the outer
                            // handler.
                            if (e.getMessage().toLowerCase().contains("used by another process")) {
                                status.setValue(STATUS_BUSY);
                                updateMessage("Please close down all open sessions of the client.");
                                // The busy status and its hint stay on screen while the loop
                                // waits. Cancellation is checked on the next loop test.
                                Thread.sleep(1000);
                            } else {
                                throw e;
                            }
                        }
                    }
                    // A cancel during the retries stops the loop before the remaining files move,
                    // so they stay in staging.
                    if (isCancelled()) {
                        status.set(STATUS_CANCELLED);
                        updateMessage(null);
                        return false;
                    }
                }
                status.setValue(STATUS_COMPLETED);
                updateMessage(null);
                return true;
            }
        } catch (FileSystemException e) {
            status.setValue(STATUS_ERROR);
            e.printStackTrace();
            updateMessage(e.getLocalizedMessage());
        } catch (IOException e) {
            status.setValue(STATUS_ERROR);
            e.printStackTrace();
            updateMessage(e.getLocalizedMessage());
        } finally {
            // Closes what an error left open. Closing a stream a second time does nothing.
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {}
            try {
                if (zis != null) zis.close();
            } catch (IOException e) {}
        }
        return false;
    }

    /**
     * messageProperty tells messageListener only of a change, so a repeated null message would
     * not redraw the display. Each message therefore also queues a redraw on the JavaFX
     * application thread, unless one is already waiting.
     */
    @Override
    protected void updateMessage(String message) {
        super.updateMessage(message);
        // getAndSet ensures that only the caller that flips the flag from false queues a runnable.
        if (!redrawPending.getAndSet(true)) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the message is read, so a message set after this
                    // point queues a fresh redraw.
                    redrawPending.set(false);
                    messageListener.changed(messageProperty(), null, getMessage());
                }
            });
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The added separator
     * stops a sibling such as "/out2" from matching a base of "/out", and the base itself counts
     * as inside.
     */
    private static boolean isInsideDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * This recurses through subdirectories and collects only the paths of non-directories. Each
     * path is built from dirToRead, so it keeps the staging prefix.
     */
    private List<String> getFilesInDir(File dirToRead) throws Exception {
        List<String> names = new ArrayList<String>();

        for (File fileToRead : dirToRead.listFiles()) {
            if (fileToRead.isDirectory()) {
                names.addAll(getFilesInDir(fileToRead));
            } else {
                names.add(fileToRead.toString());
            }
        }

        return names;
    }

    /**
     * This listener does nothing, so a status change alone redraws nothing until the next message.
     */
    private final ChangeListener<Number> statusListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> value, Number oldValue, Number newValue) {
        }
    };

    /**
     * Each new entry name requests a redraw, so the "Current:" line follows the extraction.
     */
    private final ChangeListener<String> currentFileListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
            updateMessage(null);
        }
    };

    /**
     * The listener rebuilds the whole install text each time: an optional message line, then a
     * line chosen by status, and it also sets the install bar. It touches controls, so it runs on
     * the application thread, as the Task's own message updates and the runnable in updateMessage
     * do.
     */
    private final ChangeListener<String> messageListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> value, String oldValue, String newValue) {
            final StringBuilder bld = new StringBuilder();
            final String fileName = zipFile.getName();
            if (newValue != null && !newValue.isEmpty()) {
                bld.append(newValue + "\n");
            }
            switch (status.getValue()) {
                case STATUS_ERROR:
                    bld.append("Error unzipping " + fileName + "\n");
                    bld.append("The other client windows may not be closed");
                    Main.windowController.Install_Progress.setProgress(0.0);
                    break;

                case STATUS_CANCELLED:
                    bld.append("Cancelled unzipping " + fileName);
                    Main.windowController.Install_Progress.setProgress(0.0);
                    break;

                case STATUS_UNZIPPING:
                    // This is the fraction of the current entry written so far. For example, 512
                    // of 2048 bytes gives 0.25, so the bar restarts for each entry.
                    double prog = currentFileProgress.doubleValue() / currentFileLength.doubleValue();
                    Main.windowController.Install_Progress.setProgress(prog);

                    bld.append("Unzipping " + fileName);

                    final String file = currentFile.getValueSafe();
                    if (!file.isEmpty()) {
                        bld.append('\n');
                        bld.append("Current: ");
                        bld.append(file);
                    }
                    break;

                case STATUS_MOVING:
                    bld.append("Updating FSI Client");
                    Main.windowController.Install_Progress.setProgress(.5);
                    break;

                // The busy case adds no status line, so only the retry hint carried in the message
                // is shown.
                case STATUS_BUSY:
                    Main.windowController.Install_Progress.setProgress(.5);
                    break;

                case STATUS_COMPLETED:
                    bld.append("Installation " + fileName + " Successful");
                    Main.windowController.Install_Progress.setProgress(1.0);
                    break;

                default:
                    bld.append("Unknown Status (" + status.getValue() + ")");
                    Main.windowController.Install_Progress.setProgress(0.0);
                    break;
            }
            Main.windowController.Install_Text.setText(bld.toString());
        }
    };
}
