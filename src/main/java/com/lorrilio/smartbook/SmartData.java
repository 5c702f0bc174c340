/*
 * Locates a SmartBook package, either under a plain File directory or through a storage-access
 * tree Uri, validates it and opens its SQLite database read-only. Each initData variant checks
 * that the database, the data folder and the checksum file exist, runs the license check when
 * Main.DEBUG is off, and maps the outcome to a SMARTBOOK_* status code. A File init fills the path
 * fields; a Uri init copies the database into an external cache directory and fills the
 * DocumentFile fields and pathUriResources. resourcesFromFile records which init ran, and the
 * resource helpers branch on it.
 */
package com.lorrilio.smartbook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import com.lorrilio.m.license.SB_LicenseManagement;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SmartData
{
    public static final String EXT_ENCRYPTED_VIDEO = ".mnc";
    public static final String EXT_ENCRYPTED_IMAGE = ".enc";
    public static final String DB_NAME = "SmartBook.db";

    public static final String FOLDER_UPDATE = "update";
    public static final String LICENSE_NAME = "lic.ini";
    public static final String CHECKSUM_NAME = "checksum.chk";
    public static final String FOLDER_DATA = "data";
    
    /**
     * Status codes returned by both initData variants; only SMARTBOOK_LICENSE_OK is returned after
     * the database has been opened.
     */
    public static final int SMARTBOOK_NOT_FOUND = 0;
    public static final int SMARTBOOK_LICENSE_OK = 1;
    public static final int SMARTBOOK_LICENSE_INVALID_MEDIA = 2;
    public static final int SMARTBOOK_LICENSE_ERROR_MEDIA = 3;
    public static final int SMARTBOOK_LICENSE_INVALID_SETTING = 4;
    public static final int SMARTBOOK_LICENSE_INVALID_LICENSE = 5;
    public static final int SMARTBOOK_LICENSE_EXPIRED_LICENSE = 6;
    
    public static final String FOLDER_NAME = "smartbook";
    
    public static final String PREFIX_BAB = "b";
    public static final String PREFIX_SUBBAB = "sb";
    public static final String PREFIX_MATA_PELAJARAN = "s";
    public static final String PREFIX_KELAS = "k";
    public static final String PREFIX_SOAL = "q";
    public static final String PREFIX_VIDEO = "m";

    // suffix on file title
    public static final String SUFFIX_IMG_WALLPAPER_LANDSCAPE = "-wl";
    public static final String SUFFIX_IMG_WALLPAPER = "-w";
    public static final String SUFFIX_IMG_BUTTON = "-b";
    public static final String SUFFIX_IMG_CONTENT = "-c";
    public static final String SUFFIX_IMG_BACKGROUND_UJIAN = "-bu";
    public static final String SUFFIX_JAW_A = "-1";
    public static final String SUFFIX_JAW_B = "-2";
    public static final String SUFFIX_JAW_C = "-3";
    public static final String SUFFIX_JAW_D = "-4";
    public static final String SUFFIX_JAW_E = "-5";
    public static final String SUFFIX_PEMBAHASAN = "-p";

    public static final int PEMBAHASAN_NONE = 0;
    public static final int PEMBAHASAN_VIDEO = 1;
    public static final int PEMBAHASAN_GAMBAR = 2;

    /**
     * Read-only handle returned by getDb; null until an init reaches its open step.
     */
    private SQLiteDatabase db;
    
    /**
     * True after the File variant of initData and false after the Uri variant; it decides whether
     * pathDirResources or the DocumentFile fields and pathUriResources are used by the helpers.
     */
    private boolean resourcesFromFile = false;
    private String pathDirSmartBook;
    private String pathDirResources;
    
    private Context context;
    /**
     * Data folder's document Uri string with an encoded slash appended, so a resource name can be
     * concatenated onto it; null in File mode.
     */
    private String pathUriResources;
    private DocumentFile docDirSmartBook;
    private DocumentFile docDirResources;
    
    /**
     * File-based init: dirSmartBook is the selected folder and every item is looked up in its
     * smartbook subfolder. Returns SMARTBOOK_NOT_FOUND for the first missing item,
     * SMARTBOOK_LICENSE_ERROR_MEDIA for any exception from the checks, the license or the open,
     * and SMARTBOOK_LICENSE_OK otherwise. context and resourcesFromFile are set even when the init
     * fails.
     */
    public int initData(Context context, File dirSmartBook, String orgCode)
    {
        this.context=context;
        
        resourcesFromFile=true;
        
        File dirSmartBookFinal;
        File dbFile;
        File dirData;
        File checksumFile;
        
        try
        {
        	// find and getting folder smartbook (folder inside current selected folder)
            dirSmartBookFinal=new File(dirSmartBook, FOLDER_NAME);
            
            // find and getting file database
            dbFile=new File(dirSmartBookFinal, DB_NAME);
            if(!dbFile.isFile())return SMARTBOOK_NOT_FOUND;
            
            // find and getting folder data (smartbook resources)
            dirData=new File(dirSmartBookFinal, FOLDER_DATA);
            if(!dirData.isDirectory())return SMARTBOOK_NOT_FOUND;

            // find and getting checksum file
            checksumFile=new File(dirSmartBookFinal, CHECKSUM_NAME);
            if(!checksumFile.isFile())return SMARTBOOK_NOT_FOUND;
            
            // With Main.DEBUG set, lic.ini and the license validation are skipped entirely, so a
            // package without a license file still opens.
            if(!Main.DEBUG)
            {
                // find and getting file lic.ini
	            File licFile=new File(dirSmartBookFinal, LICENSE_NAME);
	            if(!licFile.isFile())return SMARTBOOK_NOT_FOUND;
	            
                // check and validate license
	            FileInputStream in = new FileInputStream(licFile);
	            // writeOffLicense is overridden to return an output stream onto the same lic.ini
	            // that was read; orgCode is passed through unchanged.
	            SB_LicenseManagement lisenceManagement = new SB_LicenseManagement(in, orgCode,"Smart Book", "ENCrypT10N S1114R713O0K",0)
				{
					@Override
					public OutputStream writeOffLicense() throws Exception
					{
						return new FileOutputStream(licFile);
					}
				};
				
	            // map license result codes to SmartBook status codes
	            int err = lisenceManagement.getLicenseResult();
	            // Only results 1 to 4 fail the init; any other value falls through to the database
	            // open. Example: a result of 4 returns SMARTBOOK_LICENSE_EXPIRED_LICENSE, which is
	            // 6.
	            if(err == 1)
	            {
	            	return SMARTBOOK_LICENSE_INVALID_MEDIA;
	            }
	            else if(err == 2)
	            {
	            	return SMARTBOOK_LICENSE_INVALID_SETTING;
	            }
	            else if(err == 3)
	            {
	            	return SMARTBOOK_LICENSE_INVALID_LICENSE;
	            }
	            else if(err == 4)
	            {
	            	return SMARTBOOK_LICENSE_EXPIRED_LICENSE;
	            }
            }
        }
        catch(Exception err)
        {
            return SMARTBOOK_LICENSE_ERROR_MEDIA;
        }
        
        try
        {
        	// opening database
            // an earlier init's database is closed first
            if(db!=null)db.close();
            // The database is opened in place inside the package folder, so this mode makes no
            // copy.
            db=SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        catch(Exception err)
        {
            return SMARTBOOK_LICENSE_ERROR_MEDIA;
        }
        
        // Paths are stored only after the open succeeds, and pathUriResources is cleared because
        // this mode works with filesystem paths.
        pathDirSmartBook=dirSmartBookFinal.getAbsolutePath();
        pathDirResources=dirData.getAbsolutePath();
        pathUriResources=null;
        
        return SMARTBOOK_LICENSE_OK;
    }
    
    /**
     * Uri-based init for a folder picked through the storage access framework; the organization
     * name for the license comes from the Uri rather than from a parameter.
     */
    public int initData(Context context, Uri uriSmartBook)
    {
        this.context=context;
        
        resourcesFromFile=false;
        
        DocumentFile dirSmartBookFinal;
        DocumentFile dbFile;
        DocumentFile dirData;
        DocumentFile checksumFile;
        
        try
        {
            DocumentFile selectedDir=DocumentFile.fromTreeUri(context, uriSmartBook);
            if(selectedDir==null || !selectedDir.exists())return SMARTBOOK_NOT_FOUND;
            
            dirSmartBookFinal=selectedDir.findFile(FOLDER_NAME);
            // With no smartbook directory inside, the picked folder itself is taken as the package
            // root, unlike the File variant, which requires the subfolder.
            if(dirSmartBookFinal==null || !dirSmartBookFinal.isDirectory())dirSmartBookFinal=selectedDir;
            
            dbFile=dirSmartBookFinal.findFile(DB_NAME);
            if(dbFile==null || !dbFile.isFile())return SMARTBOOK_NOT_FOUND;
                
            dirData=dirSmartBookFinal.findFile(FOLDER_DATA);
            if(dirData==null || !dirData.isDirectory())return SMARTBOOK_NOT_FOUND;
                
            checksumFile=dirSmartBookFinal.findFile(CHECKSUM_NAME);
            if(checksumFile==null || !checksumFile.isFile())return SMARTBOOK_NOT_FOUND;

            if(!Main.DEBUG)
            {
                DocumentFile licFile=dirSmartBookFinal.findFile(LICENSE_NAME);
                if(licFile==null || !licFile.isFile())return SMARTBOOK_NOT_FOUND;
               
                // organization name is taken from the volume part of the tree uri
                String uri = uriSmartBook.toString();
                String orgName=uri;
                int pos = uri.indexOf("%3A");
                if(pos != -1){
                	orgName = uri.substring(0, pos);
                	int posFolder = orgName.lastIndexOf("/");
                	if(posFolder != -1){
                		orgName = orgName.substring(posFolder + 1,orgName.length());
                	}
                }
                
                final DocumentFile finalLicFile = licFile;
                final Context finalContext = context;
                
                // The license is read through the content resolver because a tree document has no
                // file path.
                InputStream in = context.getContentResolver().openInputStream(licFile.getUri());
	            SB_LicenseManagement lisenceManagement = new SB_LicenseManagement(in, orgName,"Smart Book", "ENCrypT10N S1114R713O0K",0)
				{
					@Override
					public OutputStream writeOffLicense() throws Exception
					{
						// Writes go back to the same license document through the content
						// resolver.
						return finalContext.getContentResolver().openOutputStream(finalLicFile.getUri());
					}
				};
	            // map license result codes to SmartBook status codes
	            int err = lisenceManagement.getLicenseResult();
	            if(err == 1)
	            {
	            	return SMARTBOOK_LICENSE_INVALID_MEDIA;
	            }
	            else if(err == 2)
	            {
	            	return SMARTBOOK_LICENSE_INVALID_SETTING;
	            }
	            else if(err == 3)
	            {
	            	return SMARTBOOK_LICENSE_INVALID_LICENSE;
	            }
	            else if(err == 4)
	            {
	            	return SMARTBOOK_LICENSE_EXPIRED_LICENSE;
	            }
            }
        }
        catch(Exception err)
        {
            return SMARTBOOK_LICENSE_ERROR_MEDIA;
        }
        
        try
        {
            // SQLiteDatabase opens filesystem paths, so the database document is first copied to
            // an external cache file; a failed copy returns SMARTBOOK_NOT_FOUND rather than an
            // error code.
            File tempDBFile=copyFileDB(dbFile);
            if(tempDBFile==null)return SMARTBOOK_NOT_FOUND;
            // an earlier init's database is closed first
            if(db!=null)db.close();
            db=SQLiteDatabase.openDatabase(tempDBFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        }
        catch(Exception err)
        {
            return SMARTBOOK_LICENSE_ERROR_MEDIA;
        }
        
        docDirSmartBook=dirSmartBookFinal;
        docDirResources=dirData;
        // Appending %2F, the encoded slash, lets getDocDataResource build a child Uri by plain
        // concatenation; a data folder Uri ending in ...%2Fdata turns resource x.enc into
        // ...%2Fdata%2Fx.enc.
        pathUriResources=docDirResources.getUri().toString()+"%2F";
        pathDirResources=null;
        
        try
        {
        	// Logged Document Uri
            Logger.i("DOCUMENT DB URI "+dbFile.getUri());
        }
        catch(Exception err)
        {
            // A failure here still returns SMARTBOOK_LICENSE_ERROR_MEDIA, although db and the
            // document fields are already set.
            return SMARTBOOK_LICENSE_ERROR_MEDIA;
        }
        
        return SMARTBOOK_LICENSE_OK;
    }
    
    public SQLiteDatabase getDb()
    {
        return db;
    }
    
    /**
     * Closes the database from the last successful open; db is not reset, so getDb then returns
     * the closed handle.
     */
    public void close()
    {
        db.close();
    }

    public boolean isResourcesFromFile()
    {
        return resourcesFromFile;
    }

    public String getPathDirSmartBook()
    {
        return pathDirSmartBook;
    }

    public String getPathDirResources()
    {
        return pathDirResources;
    }
    
    public DocumentFile getDocDirSmartBook()
    {
        return docDirSmartBook;
    }
    
    public DocumentFile getDocDirResources()
    {
        return docDirResources;
    }
    
    /**
     * Builds the Uri straight from pathUriResources without any lookup, so the returned
     * DocumentFile may not exist and callers check exists(); it relies on a Uri init having set
     * pathUriResources.
     */
    public DocumentFile getDocDataResource(String resourceName)
    {
        Uri fileUri=Uri.parse(pathUriResources+resourceName);
        // 	Buatlah objek baru yang menunjuk ke file / folder melalui Uri.
        //  Objek ini dapat digunakan untuk pembuatan, pemeriksaan dan penghapusan.
        return DocumentFile.fromSingleUri(context, fileUri);
    }
    
    /**
     * Returns a resource's document Uri only when the name is listed in TProjectResources of
     * Main.getCurrentDB() and the document exists; null for no row, a differing stored name, an
     * SQL error or a missing document.
     */
    public Uri getUriDataResource(String resourceName)
    {
        Cursor cur=null;
        try
        {
            cur=Main.getCurrentDB().query("TProjectResources", new String[]{"resource_name"},
                "resource_name=?", new String[]{resourceName},
                null, null, null);
            if(cur.moveToFirst())
            {
                // The stored name is compared again with equals, so only an exact string match
                // passes.
                if(!resourceName.equals(cur.getString(0)))
                {
                    return null;
                }
            }
            else
                return null;
        }
        catch(Exception err)
        {
            Logger.e(err, "Failed run SQL");
            return null;
        }
        finally
        {
            // The cursor is closed on every path, including the early returns inside the try.
            if(cur!=null)cur.close();
        }
        
        Uri fileUri=Uri.parse(pathUriResources+resourceName);
        if(!getDocDataResource(resourceName).exists())
            return null;
        return fileUri;
    }
    
    /**
     * File mode deletes under pathDirResources and ignores the result; Uri mode checks existence
     * first, so a missing resource leaves both modes unchanged.
     */
    public void deleteDataResource(String resourceName)
    {
        if(resourcesFromFile)
        {
            File fileResource=new File(pathDirResources, resourceName);
            fileResource.delete();
        }
        else
        {
            DocumentFile fileResource=getDocDataResource(resourceName);
            if(fileResource.exists())
                fileResource.delete();
        }
    }

    /**
     * Checks only that the data folder itself still exists, through whichever handle the last init
     * set.
     */
    public boolean isResourcesStillExist()
    {
        if(resourcesFromFile)
        {
            File dir=new File(pathDirResources);
            if(!dir.exists())
                return false;
        }
        else
        {
            DocumentFile docFileDirResources=DocumentFile.fromSingleUri(context, Uri.parse(pathUriResources));
            if(!docFileDirResources.exists())
                return false;
        }
        return true;
    }
    
    /**
     * Copies the database document to <external cache>/smartbook/SmartBook.db and returns that
     * file, or null when no external cache directory is reported or the copy throws.
     */
    private File copyFileDB(DocumentFile fileDB)
    {
        InputStream in=null;
        OutputStream out=null;
        
        File[] externalCaches=context.getExternalCacheDirs();
        if(externalCaches.length==0)return null;
        
        // Find best cache location, prioritize SD Card
        File extCache=externalCaches[0];
        // With several cache directories, the first one on non-emulated storage wins, otherwise
        // the first entry stays; for [emulated, removable] the removable one is picked.
        if(externalCaches.length>1)
        {
            for(File cache:externalCaches)
            {
                if(!Environment.isExternalStorageEmulated(cache))
                {
                    extCache=cache;
                    break;
                }
            }
        }
        
        File fileDBCopy=new File(extCache+File.separator+FOLDER_NAME, DB_NAME);
        // mkdirs creates the smartbook folder on first use, and delete removes any copy left by an
        // earlier init before writing.
        fileDBCopy.getParentFile().mkdirs();
        fileDBCopy.delete();
        
        try
        {
            out=new FileOutputStream(fileDBCopy);
            in=context.getContentResolver().openInputStream(fileDB.getUri());
            
            // Copied in 1024-byte chunks until read returns -1.
            byte[] buffer=new byte[1024];
            int read;
            while((read=in.read(buffer))!=-1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            // Each stream is nulled right after closing so the finally block does not close it a
            // second time.
            in=null;
            
            out.flush();
            out.close();
            out=null;
            
            return fileDBCopy;
        }
        catch(Exception err)
        {
            // copy failed, streams are closed below and null is returned
        }
        finally
        {
            if(in!=null)
            {
                try
                {
                    in.close();
                }
                catch(Exception err){}
            }
            
            if(out!=null)
            {
                try
                {
                    out.close();
                }
                catch(Exception err){}
            }
        }
        
        // Reached only when the copy threw.
        return null;
    }
}
