import com.drew.metadata.Metadata;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**

 Creates a photo gallery using thumbnails.

*/

public class NicePhotoGallery extends ScavengerHTMLSummary
{
  /** List of photos */
  protected ArrayList<MBDB.Record> photoFiles; 
  protected String myTitle;

  /******************************************************************************/
  /************************************* filters ********************************/
  /******************************************************************************/

  static interface PhotoGalleryFilter 
  {
    boolean shouldBeInGallery(MBDB.Record rec);
  }
  
  // images and videos
  static class AllMediaFilter implements PhotoGalleryFilter
  {
    public boolean shouldBeInGallery(MBDB.Record rec)
    {
      return Util.isImage(rec.path) || Util.isVideo(rec.path);
    }
  }
  
  // images sent via SMS
  static class SMSAttachmentFilter implements PhotoGalleryFilter
  {
    public boolean shouldBeInGallery(MBDB.Record rec)
    {
      return (rec.domain!=null) && rec.domain.equals("MediaDomain") &&
             (rec.path!=null) && rec.path.startsWith("Library/SMS");
    }
  }
  
  // images in the DCIM directory, that aren't thumbnails, etc
  static class CameraRollFilter implements PhotoGalleryFilter
  {
    public boolean shouldBeInGallery(MBDB.Record rec)
    {
      return (rec.domain!=null) && rec.domain.equals("CameraRollDomain") &&
             (rec.path!=null) && rec.path.startsWith("Media/DCIM") &&
             rec.path.lastIndexOf("APPLE/")>=0 &&
             !rec.path.endsWith(".DBG");
    }
  }
  
  // get thumbnails from the DCIM directory
  static class CameraRollThumbnailFilter implements PhotoGalleryFilter
  {
    public boolean shouldBeInGallery(MBDB.Record rec)
    {
      return (rec.domain!=null) && rec.domain.equals("CameraRollDomain") &&
             (rec.path!=null) && rec.path.startsWith("Media/PhotoData/Thumbnails/V2/DCIM") &&
             rec.path.lastIndexOf("APPLE/")>=0 &&
             rec.path.endsWith(".JPG");
    }
  }
  
  // images and videos under a given path in a given domain
  static class GenericFilter implements PhotoGalleryFilter
  {
    private String _domain, _parentPath;
    
    public GenericFilter(String domain, String parentPath)
    {
      _domain = domain;
      _parentPath = parentPath;
    }
    
    public boolean shouldBeInGallery(MBDB.Record rec)
    {
      return (rec.domain!=null) && rec.domain.equals(_domain) &&
             (rec.path!=null) && rec.path.startsWith(_parentPath) && 
             (Util.isImage(rec.path) || Util.isVideo(rec.path));
    }
  }
  
  // match any images or videos in the backup with a path containing a substring
  static class WildcardFilter implements PhotoGalleryFilter
  {
    private String _substring;
    
    public WildcardFilter(String substring)
    {
      _substring = substring;
    }
    
    public boolean shouldBeInGallery(MBDB.Record rec)
    {
      if (rec.path == null || rec.path.indexOf(_substring)<0)
        return false;
      
      return Util.isImage(rec.path) || Util.isVideo(rec.path);
    }
  }
  
  // match on an app's bundleid      
  static class AppGroupFilter implements PhotoGalleryFilter
  {
    private String _domain;
    
    public AppGroupFilter(String domain)
    {
      _domain = domain;
    }
    
    public boolean shouldBeInGallery(MBDB.Record rec)
    {
      return isInDomain(rec) &&
             (Util.isImage(rec.path) || Util.isVideo(rec.path));
    }

    protected boolean isInDomain(MBDB.Record rec)
    {
      return (rec.domain!=null) && rec.domain.contains(_domain);
    }
  }
  
  // complicated filter for whatsapp photos
  static class WhatsAppFilter extends AppGroupFilter
  {
    public WhatsAppFilter()
    {
      super("net.whatsapp.WhatsApp");
    }
    
    public boolean shouldBeInGallery(MBDB.Record rec)
    {
      if (rec.path == null)
        return false;
      
      return super.shouldBeInGallery(rec) || (rec.path.endsWith(".thumb") && isInDomain(rec));
    }
  }
  
  protected boolean isSorted = false;
  protected boolean alwaysFullVersion = false;

  protected NicePhotoGallery()
  {
    photoFiles = new ArrayList<MBDB.Record>();
    isEnabled = false;
  }
  
  public NicePhotoGallery(MBDB mbdb, File backup, PhotoGalleryFilter filter, String title, boolean alwaysFull)
  {
    this(mbdb, backup, filter, title);
    alwaysFullVersion = alwaysFull;
  }
  
  public NicePhotoGallery(MBDB mbdb, File backup, PhotoGalleryFilter filter, String title)
  {
    this(mbdb==null?null:mbdb.getRecordList().iterator(), backup, filter, title, Integer.MAX_VALUE);
  }
  
  protected NicePhotoGallery(Iterator<MBDB.Record> iter, File backup, PhotoGalleryFilter filter, String title, int maxPhotos)
  {
    this();
    
    if (iter == null)
    {
      isEnabled = false;
      return;
    }
    
    myTitle = title;
    
    int num = 0;
    while (num < maxPhotos && iter.hasNext())
    {
      MBDB.Record rec = iter.next();
      
      if (filter.shouldBeInGallery(rec))
      {
        if (rec.isBackedUpFile())
        {
          File realFile = Util.findRecordInBackup(backup, rec);
        
          // check that this file exists...                                  
          if (realFile != null)
          {
            photoFiles.add(rec);
            num++;
          }
        }
      }
    }
    
    if (photoFiles.size() > 0)
      isEnabled = true;
  }
  
  // special gallery that breaks a gallery into chunks
  public static ArrayList<NicePhotoGallery> getMultiGallery(MBDB mbdb, File backup, PhotoGalleryFilter filter, String title)
  {
    ArrayList<NicePhotoGallery> galleries = new ArrayList<NicePhotoGallery>();
    
    if (mbdb == null)
      return galleries;
    
    int maxPhotos = 5000;
        
    ArrayList<MBDB.Record> recordList = (ArrayList<MBDB.Record>) mbdb.getRecordList().clone();
    Collections.sort(recordList, new MBDB.MBDBDateNewestComparator());
    Iterator<MBDB.Record> iter = recordList.iterator();

    while (iter.hasNext())
    {
      NicePhotoGallery gallery = new NicePhotoGallery(iter, backup, filter, title, maxPhotos);
      if (gallery.isEnabled)
      {
        galleries.add(gallery);
      }
    }
    
    // fix up gallery titles
    int size = galleries.size();
    if (size > 1)
      for (int i=0; i<size; i++)
      {
        NicePhotoGallery gallery = galleries.get(i);
        gallery.myTitle = title + " (" + (i+1) + "/" + size + ")";
      }
    
    return galleries;
  }
  
  public static ArrayList<NicePhotoGallery> getMultiGalleryByMonth(MBDB mbdb, File backup, PhotoGalleryFilter filter, String title)
  {
    ArrayList<NicePhotoGallery> galleries = new ArrayList<NicePhotoGallery>();
    
    if (mbdb == null)
      return galleries;
        
    Calendar cal = Calendar.getInstance();
    ArrayList<MBDB.Record> recordList = (ArrayList<MBDB.Record>) mbdb.getRecordList().clone();
    Collections.sort(recordList, new MBDB.MBDBDateNewestComparator());
    Iterator<MBDB.Record> iter = recordList.iterator();

    Map<Integer, ArrayList<MBDB.Record>> monthBins = new TreeMap<Integer, ArrayList<MBDB.Record>>();
    
    while (iter.hasNext())
    {
      MBDB.Record rec = iter.next();
      
      if (filter.shouldBeInGallery(rec))
      {
        if (rec.isBackedUpFile())
        {
          File realFile = Util.findRecordInBackup(backup, rec);
        
          // check that this file exists...                                  
          if (realFile != null)
          {
            System.out.println(rec);
            System.out.println(rec.getBirth());
            
            cal.setTime(new Date(rec.getBirth()*1000L)); // this takes milliseconds
            
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);

            // keyed by year and month, so the galleries come in calendar order
            Integer key = year * 100 + month;
            
            ArrayList<MBDB.Record> recordSet = monthBins.get(key);
            
            if (recordSet == null)
            {
              recordSet = new ArrayList<MBDB.Record>(50);
              monthBins.put(key, recordSet);
            }
            
            recordSet.add(rec);
          }
        }
      }
    }
    
    // now create a gallery for each set of photos
    for (Integer key: monthBins.keySet())
    {
      ArrayList<MBDB.Record> recordSet = monthBins.get(key);
      
      galleries.add(new NicePhotoGallery(recordSet.iterator(), backup, filter, key % 100 + "/" + key / 100 + " " + title, Integer.MAX_VALUE));
    }
    
    return galleries;
  }
  
  /**************************************************************************************************************************/
  /******************************************* Information Methods          *************************************************/
  /**************************************************************************************************************************/
  public String getTitle()
  {
    return myTitle;
  }
  
  public String getImageName()
  {
    return "photos.png";
  }
  
  public String getLoadingTitle()
  {
    return "Loading Gallery";
  }
    
  public String getLoadingMessage()
  {
    return "Processing photos and generating thumbnails where needed...";
  }
  
  public String getDefaultSaveName()
  {
    return "gallery";
  }
  
  public boolean supportsLoadingBar()
  {
    return true;
  } 
  
  public void writeTrialFooter(BufferedWriter writer,
                               int numAccessible,
                               String trialString,
                               int actualNum,
                               String backupID,
                               boolean isTrial) throws IOException
  {
    super.writeTrialFooter(writer, numAccessible, trialString, actualNum, backupID, isTrial);
    
    if (isTrial)
    {
      writer.write("<br/><br/>");
    }
  }
  
  public File getHTMLForSummary(Keybag keybag, boolean isTrial, File realBackup, String backupID) throws IOException
  {
    BufferedWriter writer = null;
    try
    {
      if (alwaysFullVersion)
        isTrial = false;
    
      /* verify integrity */
      int numAffectedByBug = 0;
      if (keybag != null)
        for (int i=0; i<photoFiles.size(); i++)
        {
          MBDB.Record rec = photoFiles.get(i);
          
          if (!rec.hasEncryptionKey())
            continue;
          
          if (!rec.verifyEncryptionKey(keybag))
          {
            photoFiles.remove(i);
            i--;
            numAffectedByBug++;
          }
        }
      
      /* 1 tick per 89 photos, 10 for sort, 1 at the end for html writing */
      int maxTicks = photoFiles.size() / 89 + 10 + 1;
      
      if (_pcb != null)
        _pcb.setMax(maxTicks);
      
      /* sort photos by date taken */
      if (!isSorted)
      {
        Collections.sort(photoFiles, new MBDB.MBDBDateNewestComparator());
        isSorted = true;
      }
  
      if (_pcb != null)
        _pcb.incrementProgress(10);
  
      File output = File.createTempFile("gallery", ".html");
      output.deleteOnExit();
  
      writer = makeWriterAndBootstrapHeader(output, "Acme Vault Viewer Camera Roll");
      int photoCounter = 0;
      final int freeLimit = 3;
      boolean hintHiddenGPS = true;

      writer.write("<br/>");
      writeTrialFooter(writer, freeLimit, "full size photos in " + getTitle(), photoFiles.size(), backupID, isTrial);
      
      writer.write("<div id=\"gpsdisc\" class=\"alert alert-warning alert-dismissible\" role=\"alert\"><strong>Note:</strong> GPS coordinates are embedded in the photo file, and should only be used as approximate reference.</div>");
      
      if (numAffectedByBug > 0)
      {
        writer.write("<div id=\"gpsdisc\" class=\"alert alert-danger alert-dismissible\" role=\"alert\">");
        writer.write(""+numAffectedByBug);
        writer.write(" photos were found that were affected by the iOS encryption bug <a href=\"https://vendor.example/blog/ios10-backup-encryption-bugs/\">discussed on our blog</a>. ");
        writer.write("Those broken photo files are omitted in the display below.</div>");
      }
      
      int rowindex = 0;
      writer.write("<div class=\"row\">");
      
      for (MBDB.Record rec: photoFiles)
      {
        if (_pcb != null)
          if (photoCounter % 89 == 0)
            _pcb.incrementProgress(1);
        
        try
        {
          photoCounter++;
          boolean willGiveError = isTrial && photoCounter > freeLimit;
          
          if ((rowindex % 4) == 0)
          {
            writer.write("</div>");
            writer.write("<div class=\"row\" style=\"margin-bottom:20px;\">");
          }
          
          writer.write("<div class=\"col-xs-3 col-sm-3 col-md-3 col-lg-3 \">");
          
          writer.write("<a ");
          
          if (!willGiveError)
          {
            writer.write("href=\"");
        
            String encodedDomain = URLEncoder.encode(rec.domain);
            String encodedPath = URLEncoder.encode(rec.path);
            writer.write("galry://");
            writer.write(encodedDomain);
            writer.write("/");
            writer.write(encodedPath);
            
            writer.write("\"");
          }
          else
          {
            writer.write("href=\"galry://trial\"");
          }
          
          Metadata exif = null;
          
          writer.write(" class=\"thumbnail\" style=\"margin-bottom:0px\">");
          writer.write("<img src=\"");
          if (Util.isVideo(rec.path))
          {
            writer.write(Util.getHTMLResURL("/res/browser_html/video.png"));
            writer.write("\"");
          }
          else
          {
            exif = Util.getExifMetadata(Util.findRecordInBackup(realBackup, rec), rec, keybag);
            byte[] thumb = Util.getEXIFThumbnail(exif);
            
            if (thumb == null)
            {
              /* TODO: check if we happen to have a generated thumbnail */
              writer.write(Util.getHTMLResURL("/res/browser_html/loading.png"));
              writer.write("\" thmb-domain=\"");
              writer.write(StringEscapeUtils.escapeHtml4(rec.domain));
              writer.write("\" thmb-path=\"");
              writer.write(StringEscapeUtils.escapeHtml4(rec.path));
              writer.write("\" class=\"genthumb\"");
            }
            else
            {
              writer.write("data:image;base64,");
              writer.write(Base64.encodeBase64String(thumb));
              writer.write("\"");
            }
          }
          
          writer.write(" data-toggle=\"tooltip\" title=\"");
          
          writer.write(StringEscapeUtils.escapeHtml4(rec.domain));
          writer.write("-");
          writer.write(StringEscapeUtils.escapeHtml4(rec.path));
          
          writer.write("\"></a>");
          
          if (exif != null)
          {
            String gpsurl = Util.getGPSURL(Util.getGPS(exif));
        
            if (gpsurl != null)
            {
              writer.write("<a data-toggle=\"tooltip\" title=\"GPS Coordinate Estimate\" href=\"");
              writer.write(gpsurl);
              writer.write("\"><span class=\"glyphicon glyphicon-map-marker\" aria-hidden=\"true\"></span> <span class=\"sr-only\">GPS Coordinate Estimate</span>GPS</a>");
              
              hintHiddenGPS = false;
            }
            
            exif = null;
          }
          
          writer.write("</div>");
          
          rowindex++;
        }
        catch (Exception e)
        {
          writer.write("</div>");
          e.printStackTrace();
        }
      }
      writer.write("</div>");

      
      writer.write("</div>"); /* end row */
     
      writer.write("<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.11.1/jquery.min.js\"></script>");
      writer.write("<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.1/js/bootstrap.min.js\"></script>");  
                
      InputStream unveil = Util.class.getResourceAsStream("res/bb_unveil_js.html");
      IOUtils.copy(unveil, writer);
      unveil.close();
      if (hintHiddenGPS)
        writer.write("<script>$('#gpsdisc').hide();</script>");
      writer.write("</body></html>");
      writer.close();
      
      if (_pcb != null) _pcb.incrementProgress(1);
      
      return output;
    }
    catch (Exception e)
    {
      IOUtils.closeQuietly(writer);
      throw new RuntimeException(e);
    }
  }
  
  
  protected String getTrialFooterTitle()
  {
    return "camera roll photos";
  }

  /**************************************************************************************************************************/
  /*************************************************** Save Code *************************************************************/
  /**************************************************************************************************************************/

  
  // saves all photos into one folder, prefixing each file name with its parent directory name
  public boolean doCustomSave(String dst, Keybag kb, boolean trial, File realBackup, final String backupID)
  {
    try
    {
      File dstDir = new File(dst);
      IOException failure = null;

      try
      {
        dstDir.mkdirs();
      }
      catch (Exception e)
      {
      }

      for (MBDB.Record rec: photoFiles)
      {
        try
        {
          // creates output name
          String fname = FilenameUtils.getName(rec.path);
          String dirname = FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(rec.path));
          
          if (dirname == null)
            dirname = "photo";
          
          // fixup ugly altPath
          if (fname.endsWith(".altPath"))
          {
            fname = fname.replace(".altPath", ".jpg"); 
          }

          File sanitizedDir = null;
          File sanitizedFile = null;
          if (Util.isMac())
          {
            sanitizedDir = new File(dirname);
            sanitizedFile = new File(fname);
          }
          else
          {
            sanitizedDir = new File(sanitizeLastPathComponent(dirname));
            sanitizedFile = new File(sanitizeLastPathComponent(fname));
          }

          File fileout = new File(dstDir, sanitizedDir + "_" + sanitizedFile);

          File fileDiskName = Util.findRecordInBackup(realBackup, rec);
          
          if (fileDiskName != null)
            EncryptionReader.decryptFile(fileDiskName, rec, kb, fileout);
        }
        catch (IOException e)
        {
          // the other photos are still saved, then the failure is reported
          failure = e;
        }
      }
      if (failure != null)
        throw failure;
  
      return true;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  private static final int MAX_PATH_COMPONENT = 75;

  public static String sanitizeLastPathComponent(String s)
  {
    if (s == null)
      return "no name";

    StringBuffer newName = new StringBuffer(s);
    if (newName.length() > MAX_PATH_COMPONENT)
      newName.delete(MAX_PATH_COMPONENT, newName.length());

    for (int i = 0; i < newName.length(); i++)
    {
      char targChar = newName.charAt(i);
      boolean replace = false;
      if (targChar >= '\u0001' && targChar <= '\u001F') //Ascii ctl characters
        replace = true;
      else
        switch (targChar)
        {
          case '+':
          case '=':
          case ':':
          case '/':
            replace = true;
            break;
          // Reserved characters for windows
          case '*':
          case '?':
          case '"':
          case '>':
          case '<':
          case '|':
          case '\\':
            replace = true;
            break;
          case ';':
          case '&':
            replace = true;
            break;
          case '[':
          case ']':
            replace = true;
            break;
        }
      if (replace)
        newName.setCharAt(i, '_');
    }

    return newName.toString();
  }

  
}
