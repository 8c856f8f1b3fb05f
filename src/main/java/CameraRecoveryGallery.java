import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Collects camera roll media, first from the Photos database, then by probing the expected DCIM
 * file names.
 */
public class CameraRecoveryGallery extends NicePhotoGallery
{
    public CameraRecoveryGallery(File backup){
        isEnabled = true;
    }

    @Override
    public String getTitle(){
        return "Camera Roll Recovery";
    }

    @Override
    public String getImageName(){
        return "camera_red.png";
    }
    @Override public String getLoadingTitle() { return "Searching for lost photos/videos"; }
    @Override public String getLoadingMessage() { return "Searching for photos/videos. This takes a while...Please be patient!"; }

    @Override public String getDefaultSaveName() { return "gallery"; }

    @Override public boolean supportsLoadingBar() { return true; }

    @Override public File getHTMLForSummary(Keybag kb, boolean trialMode, File backupDir, String backupName)
            throws IOException {
        MBDB mbdb = null;
        MBDB.Record cameraSqlDb;
        MBDB mbdbOld = new MBDB();
        ManifestDB mbdbNew = new ManifestDB();
        File realCameraSqlDb = null;
        // The newer manifest layout is tried first, and the older MBDB layout only when the photo
        // database is not found there.
        cameraSqlDb = mbdbNew.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite");
        realCameraSqlDb = Util.findRecordInBackup(backupDir, cameraSqlDb);
        if(realCameraSqlDb != null) {
            mbdb = mbdbNew;
        }
        else {
            cameraSqlDb = mbdbOld.newRecord("CameraRollDomain", "Media/PhotoData/Photos.sqlite");
            realCameraSqlDb = Util.findRecordInBackup(backupDir, cameraSqlDb);
            if(realCameraSqlDb != null) {
                mbdb = mbdbOld;
            }
        }
        if(realCameraSqlDb != null && mbdb != null) {

            Connection db = null;
            try {
                // Try to grab files from the photos database first.
                db = SqliteJDBC.connectToDB(realCameraSqlDb.getAbsolutePath());
                Statement stmt = db.createStatement();
                ResultSet res = stmt.executeQuery("select ZDIRECTORY, ZFILENAME from ZGENERICASSET");
                while (res.next()) {
                    String dir = res.getString(1);
                    String fileName = res.getString(2);
                    // Only assets under DCIM are taken, and each one only if its file actually
                    // exists in the backup.
                    if (dir != null && fileName != null && dir.startsWith("DCIM")) {
                        MBDB.Record r = mbdb.newRecord("CameraRollDomain", "Media/" + dir + "/" + fileName);
                        if (Util.findRecordInBackup(backupDir, r) != null) {
                            photoFiles.add(r);
                        }
                    }
                }
                res.close();
                stmt.close();
                db.close();
            } catch (Exception e) {
                // Fall back to the directory scan below
                try { if (db != null) db.close(); } catch (SQLException ignored) {}
            }
        }

        // Pick the backup layout when no photo database was found
        if(mbdb == null) {
            if(MBDB.hasiOS10FolderStructure(backupDir, new File(backupDir,"Snapshot"))) {
                mbdb = mbdbNew;
            }
            else {
                mbdb = mbdbOld;
            }
        }
        // Scan the first camera roll directories, and keep going while files turn up.
        int missingBefore = 140;
        int i = 100;
        boolean foundSomething = false;
        if(_pcb != null) {
            // 41 steps, one initial increment plus one per directory from 100 to 139.
            _pcb.setMax(missingBefore - 100 + 1);
            _pcb.incrementProgress(1);
        }
        // This loop stops only at i >= 140 after a directory with nothing found, so the second
        // loop then starts at that empty directory.
        while(i < missingBefore || foundSomething) {
            foundSomething = searchForPhotosInRoll(i, 0, mbdb, backupDir);
            if(_pcb != null) {
                _pcb.incrementProgress(1);
            }
            i++;
        }
        // Continue with the following directories until one has no files.
        while(true) {
            if(_pcb != null) {
                // The total is unknown past this point, so the maximum grows with each directory
                // found: the initial step, the directories done and this one.
                _pcb.setMax(i - 100 + 2);
            }
            if(!searchForPhotosInRoll(i, 0, mbdb, backupDir)) {
                break;
            }
            i++;
            if(_pcb != null) {
                _pcb.incrementProgress(1);
            }
        }

        if(_pcb != null) {
            _pcb.resetProgress();
        }
        return super.getHTMLForSummary(kb, trialMode, backupDir, backupName);
    }

    private boolean searchForPhotosInRoll(int dirNum, int i, MBDB mbdb, File backupDir){
        String domain = "CameraRollDomain";
        // Search for images in the directory...
        String imgName = "IMG_0000.JPG";
        String[] fileTypes = {".JPG", ".jpg", ".mp4", ".MP4", ".PNG", ".png", ".MOV", ".mov" };
        String scavPFX = "Media/DCIM/";
        // Check every four-digit image number from the starting one
        boolean foundSomething = false;
        // Probes IMG_0000 through IMG_9999 in each of eight extensions, so one directory costs
        // about 80,000 lookups.
        while(i <= 9999) {
            for(int ft = 0; ft < fileTypes.length; ft++) {
                StringBuilder photoPath = new StringBuilder(30 + imgName.length() + fileTypes[ft].length());
                photoPath.append(scavPFX).append(dirNum).append("APPLE/").append("IMG_").
                        append(String.format("%04d",i)).append(fileTypes[ft]);
                String photoPathKey = photoPath.toString();

                // Skip files that were already collected
                int idx = MBDB.findRecordIndexStartingAt(domain, photoPathKey, 0, photoFiles);
                // A file already gathered from the database still counts as found, so the
                // directory scan continues past it.
                if(idx >= 0){
                    foundSomething = true;
                    continue;
                }

                // Check whether the file is in the backup
                MBDB.Record photoKey = mbdb.newRecord(domain, photoPathKey);
                File realPhoto = Util.findRecordInBackup(backupDir, photoKey);
                if(realPhoto != null) {
                    foundSomething = true;
                    // Save it
                    photoFiles.add(photoKey);
                }
            }
            i++;
        }
        return foundSomething;
    }
}
