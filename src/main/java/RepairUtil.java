/*
 * Finds replacement copies of backup files by searching the other backup folders under the backup
 * root. findReplacementFileFor scans the manifests of unencrypted backups. It maps each missing
 * record's backup location to an existing file with the same domain and path.
 * searchForOtherKeybags finds encrypted sibling backups whose key bag differs from the current one
 * and asks the user for their passwords. searchBackupsForAssetUUID looks up copies by asset public
 * UUID in a static index that it builds on first use and that releaseAssetMap drops, so the index
 * reflects the backups as they were when it was built.
 */
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public class RepairUtil {
    /**
     * When true, searchForOtherKeybags skips a manifest only if both device ids are known and
     * differ.
     */
    private static final boolean UDID_CHECK_KEYBAGS = true;
    /**
     * Maps each asset public UUID to every indexed backed-up record carrying it. It is null until
     * searchBackupsForAssetUUID builds it, and null again after releaseAssetMap.
     */
    private static TreeMap<String,ArrayList<Asset>> assetUUIDMap;
    /**
     * Works on a copy, so the caller's list is left as it was. A record is removed from the copy
     * once a file is found for it, so the first backup in listFiles order that has the file wins
     * and later backups are not searched for it. Records never found are absent from the result,
     * and an empty input gives an empty map.
     */
    public static HashMap<String,File> findReplacementFileFor(ArrayList<MBDB.Record> allMissingRecords) {
        ArrayList<MBDB.Record> missingRecords = new ArrayList<>(allMissingRecords);
        String backupPathStr = BackupLoader.getBackupPath();
        File backupRootPath = new File(backupPathStr);
        // Every entry under the backup root is treated as a candidate backup folder; entries that
        // are not usable backups are dropped by the checks below.
        File[] allBackups = backupRootPath.listFiles();

        HashMap<String,File> foundReplacements = new HashMap<>();

        for(File backupDir: allBackups) {
            try {
                if(EncryptionReader.isBackupEncrypted(backupDir)) {
                    continue; // don't try to read out of encrypted backups
                }
            } catch (Exception e) {
                // A folder whose encryption state cannot be determined is skipped, just like an
                // encrypted one.
                continue;
            }

            MBDB manifest = null;
            // A manifest that fails to parse leaves manifest null and the folder is skipped.
            // Running out of memory while reading one stops the whole search, and the replacements
            // found so far are returned.
            try {
                manifest = MBDB.readBackupManifest(backupDir);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
                break;
            }
            if(manifest == null) {
                continue;
            }

            ArrayList<MBDB.Record> mbdbrecords = manifest.getRecordList();
            for(MBDB.Record mbdbrecord: mbdbrecords) {
                // This is an index loop rather than a for-each because matched records are removed
                // from missingRecords inside it.
                for(int i = 0; i < missingRecords.size(); i++) {
                    MBDB.Record missingRecord = missingRecords.get(i);
                    if(MBDB.equalOrBothNull(mbdbrecord.path, missingRecord.path) && MBDB.equalOrBothNull(mbdbrecord.domain, missingRecord.domain)) {
                        //first match up path and domain
                        //inserted records match on path and domain alone, others also need one of the times to match
                        if(missingRecord.isInsertedRecord || missingRecord.time1 == mbdbrecord.time1 || missingRecord.time2 == mbdbrecord.time2) {
                            // The key is where the missing record's file is expected; the value is
                            // where the matching record's file lives inside backupDir.
                            String missingFileIntMatchName = missingRecord.backupLocation();
                            String actualFileBackupLocation = mbdbrecord.backupLocation();
                            File actualFile = new File(backupDir, actualFileBackupLocation);
                            // If the matching file is absent from this backup, the record stays in
                            // the list so a later record or backup can still supply it.
                            if(actualFile.exists()) {
                                foundReplacements.put(missingFileIntMatchName, actualFile);

                                //clean this found file out of the list of replacements we seek
                                missingRecords.remove(i); //this file has been found
                                i--; //need to adjust counter since we shrunk the array under our feet
                            }
                        }
                    }
                }
            }
        }
        return foundReplacements;
    }

    public static void searchForPhotoRolls(ArrayList<MBDB.Record> toBeImportedRecords, CopyCache copyCache, HashSet<Long> expectedMissingFiles) {
        //originals - CameraRollDomain Media/DCIM
        //edits - CameraRollDomain Media/DCIM/[0-9]+APPLE (something.PNG|something.JPG)

        ArrayList<MBDB.Record> originals = new ArrayList<>();
        ArrayList<MBDB.Record> edits = new ArrayList<>();
        // Camera-roll records with a backed-up file under Media/DCIM go to originals. Those
        // without a backed-up file, whose path is under Media/DCIM/ and contains APPLE, go to
        // edits.
        for(MBDB.Record r: toBeImportedRecords) {
            if(MBDB.equalOrBothNull(r.domain, "CameraRollDomain")) {
                if(r.isBackedUpFile()) {
                    if(r.path != null && r.path.startsWith("Media/DCIM")) {
                        originals.add(r);
                    }
                } else { //virtual record (e.g. inserted)
                    //path=Media/DCIM/1000APPLE/AED94F11-D29A-4E01-AB03-EB00AF261B31.PNG
                    if(r.path != null && r.path.startsWith("Media/DCIM/") && r.path.indexOf("APPLE") > 0) {
                        edits.add(r);
                    }
                }
            }
        }
    }

    /**
     * Returns key bags from other encrypted backups whose key bag data differs from currentKeybag,
     * prompting for each one's password through EncryptionReader.getKeybag. A manifest that fails
     * to parse or has an unexpected type is skipped by the catch at the end. The list may be empty
     * but is never null.
     */
    public static ArrayList<Keybag> searchForOtherKeybags(File rootDirectory, String restoreMessageUDID, Keybag currentKeybag) {
        // The file filter matches Manifest.plist in any letter case. The directory filter accepts
        // only folders whose parent is rootDirectory, so manifests are found in rootDirectory and
        // its direct subfolders, and no deeper.
        Collection<File> manifestFiles = FileUtils.listFiles(rootDirectory, FileFilterUtils.nameFileFilter("Manifest.plist", IOCase.INSENSITIVE), new IOFileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getParentFile().equals(rootDirectory);
            }

            @Override
            public boolean accept(File dir, String name) {
                return this.accept(dir);
            }
        });

        ArrayList<Keybag> keybags = new ArrayList<>();
        for(File manifestFile: manifestFiles) {
            if(manifestFile.isDirectory()) {
                continue;
            }

            try {
                NSDictionary manifestPlist = (NSDictionary) PropertyListParser.parse(manifestFile);

                Object isEncryptObj = manifestPlist.objectForKey("IsEncrypted");
                if(!EncryptionReader.isEncryptedAsBoolean(isEncryptObj)) {
                    continue; //don't worry about decrypting something that isn't encrypted
                }

                String manifestUDID = null;
                try {
                    // If any step of Lockdown/UniqueDeviceID is missing or of another type,
                    // manifestUDID stays null, and the device check below does not skip this
                    // manifest.
                    manifestUDID = ((NSString)((NSDictionary)manifestPlist.objectForKey("Lockdown")).objectForKey("UniqueDeviceID")).toString().toLowerCase();
                } catch (Throwable t) { }

                if(UDID_CHECK_KEYBAGS) {
                    //skip backups of a different device when both device ids are known
                    if (manifestUDID != null && restoreMessageUDID != null && !restoreMessageUDID.equalsIgnoreCase(manifestUDID)) {
                        continue;
                    }
                }

                NSData keyBag = (NSData) manifestPlist.objectForKey("BackupKeyBag");
                if(keyBag == null) {
                    continue;
                }
                if(currentKeybag.dataHasSameHash(keyBag)) {
                    continue; //matches the current one then
                }

                // The manifest's Date entry is used when present; otherwise the manifest file's
                // modification time stands in for the backup's time.
                NSDate dateStart = (NSDate) manifestPlist.objectForKey("Date");
                Date date;
                if(dateStart != null) {
                    date = dateStart.getDate();
                } else {
                    date = new Date(manifestFile.lastModified());
                }
                String message = "Some files in your backup are encrypted with the wrong keys.\n" +
                        "We found another backup with a different password in folder:\n" +
                        manifestFile.getParentFile().getName() + "\n" +
                        "We estimate this backup is from " + date + ".\n" +
                        "Enter this backup's password if you want to try this backup's keys.";
                // A null pair, or a pair without a key bag, adds nothing for this backup.
                Pair<Keybag, KeybagCallback> keybagKeybagCallbackPair = EncryptionReader.getKeybag(manifestFile.getParentFile(), message, "Press cancel to skip using this old file, or if you cannot remember it.", false);
                if(keybagKeybagCallbackPair != null && keybagKeybagCallbackPair.left != null) {
                    keybags.add(keybagKeybagCallbackPair.left);
                }
            } catch (Exception e) {
                //ok, skip it, but we tried!
            }
        }
        return keybags;
    }

    /**
     * One backed-up copy of an asset: its record, the backup folder it came from and that backup's
     * manifest.
     */
    private static class Asset implements Comparable<Asset> {
        public MBDB.Record r;
        public File otherDir;
        public MBDB manifest;

        public Asset(MBDB.Record r, File otherDir, MBDB m) {
            this.r = r;
            this.otherDir = otherDir;
            this.manifest = m;
        }

        /**
         * Copies without an encryption key sort before encrypted ones; within each group, longer
         * files sort first. Example: lengths 10 and 20 compare to -1, which is negated to 1, so
         * the 20-byte copy comes first.
         */
        @Override
        public int compareTo(Asset asset) {
            //we want unencrypted files listed first
            if(this.r.hasEncryptionKey() && !asset.r.hasEncryptionKey()) {
                return 1;
            } else if(!this.r.hasEncryptionKey() && asset.r.hasEncryptionKey()) {
                return -1;
            }
            //after that, biggest files first
            return (-1) * this.r.length.compareTo(asset.r.length);
        }

        /**
         * A null result means the record's file is not in that backup, and the search passes over
         * this copy.
         */
        public File getBackingFile() {
            return Util.findRecordInBackup(this.otherDir, r);
        }

        public boolean isEncrypted() {
            return r.hasEncryptionKey();
        }
    }

    public interface ProgressCallback {
        public void progressCallback(double currentProgress);
    }

    /**
     * The next searchBackupsForAssetUUID call rebuilds the index from the backups on disk.
     */
    public static void releaseAssetMap() {
        assetUUIDMap = null;
    }
    /**
     * Returns an open stream over another backup's copy of the same asset as r. It returns null if
     * r has no asset public UUID, if no indexed copy exists, or if no copy can be opened. Copies
     * are tried in Asset order: plain ones are opened directly, and encrypted ones only after the
     * user gives that backup's password. The caller must close the returned stream.
     */
    public static InputStream searchBackupsForAssetUUID(MBDB.Record r, File otherBackup) {
        String assetPublicUUID = r.getAssetPublicUUID();
        if(assetPublicUUID == null) {
            return null;
        }

        if(assetUUIDMap == null) {
            // The index is built only once. otherBackup is excluded only during that build, so a
            // later call that passes a different otherBackup can still get copies from the backup
            // excluded the first time. It is kept only once it is whole, so a build that fails
            // is made again by the next call.
            TreeMap<String,ArrayList<Asset>> map = new TreeMap<>();

            String backupPathStr = BackupLoader.getBackupPath();
            File backupRootPath = new File(backupPathStr);
            File[] allBackups = backupRootPath.listFiles();

            for (File backupDir : allBackups) {
                if (backupDir.equals(otherBackup)) {
                    continue;
                }
                MBDB manifest = MBDB.readBackupManifest(backupDir);
                // Only backups whose manifest is a ManifestDB contribute to the index.
                if (manifest == null || !(manifest instanceof ManifestDB)) {
                    continue;
                }

                ArrayList<MBDB.Record> records = manifest.getRecordList();
                for(MBDB.Record record: records) {
                    // A record is indexed only if it has a domain, a path and a backed-up file.
                    // All copies of one UUID collect in one list, in backup order and then record
                    // order.
                    if(record.domain != null && record.path != null) {
                        if(record.isBackedUpFile()) {
                            String assetPublicUUIDIter = record.getAssetPublicUUID();
                            if (assetPublicUUIDIter == null) {
                                continue; //not an asset
                            }
                            ArrayList<Asset> assetsForUUID = map.get(assetPublicUUIDIter);
                            if (assetsForUUID == null) {
                                assetsForUUID = new ArrayList<>();
                                map.put(assetPublicUUIDIter, assetsForUUID);
                            }
                            assetsForUUID.add(new Asset(record, backupDir, manifest));
                        }
                    }
                }
            }
            assetUUIDMap = map;
        }

        ArrayList<Asset> possibleMatches = assetUUIDMap.get(assetPublicUUID);
        if(possibleMatches == null) {
            return null;
        }

        // The sort happens in place on the list held by the index, so later lookups of the same
        // UUID get it already ordered.
        Collections.sort(possibleMatches); //details in compareTo method above
        matchLoop:
        for(Asset asset: possibleMatches) {
            File backingFile = asset.getBackingFile();
            if(backingFile == null) {
                continue;
            }

            // If an unencrypted copy fails to open, the search moves on to the next candidate
            // instead of failing the lookup.
            if(!asset.isEncrypted()) {
                System.out.println("Unencrypted match from: " + asset.r);
                try {
                    return FileUtils.openInputStream(backingFile);
                } catch (Exception e) {
                    //well, try the next one then!
                    continue matchLoop;
                }
            } else {
                String message = "We found a replacement file in backup\n" +
                        asset.otherDir + "\n" +
                        "But it is encrypted, please enter the password.";
                // A pair without a key bag means no key is available for this backup, and the next
                // candidate is tried.
                Pair<Keybag, KeybagCallback> keybagKeybagCallbackPair = EncryptionReader.getKeybag(asset.otherDir, message, "Press cancel to skip this replacement.");
                if(keybagKeybagCallbackPair.left == null) {
                    continue;
                }

                InputStream replacementStream = EncryptionReader.openEncryptedFileForRead(backingFile, asset.r, keybagKeybagCallbackPair.left);
                if(replacementStream != null) {
                    System.out.println("Encrypted match from: " + asset.r);
                    return replacementStream;
                } //otherwise can't make the password work--skip it
            }
        }

        // This is reached when every candidate lacked a backing file or could not be opened or
        // decrypted.
        return null;
    }
}
