/*
 * Lazily created singleton over a per-task XML properties file in the cache directory, holding the
 * encryption key and flags, a file version and the stored initial response. getInitialResponse
 * decrypts through the EncryptedCache instance that initEncryption, reached through
 * deleteIfInvalid, configures from this file. Writes restore the file's previous last-modified
 * time after saving.
 */
package app.server.session;

import android.util.Xml;

import app.cache.store.CacheCipher;
import app.cache.store.CacheManager;
import app.cache.store.EncryptedCache;
import app.client.ClientManager;
import app.client.ClientStarter;
import app.command3.Base642;
import app.command3.FileUtil;
import app.command3.StringScrambler;
import app.command3.XmlProperties;
import app.common.CommonUtils;
import app.common.DeviceInfo;
import com.prirara.java.elemnts.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

public class ExecutionSettings
{
    private static ExecutionSettings instance;
    private XmlProperties store;

    /**
     * Builds the instance on the first call. A second check inside the class lock means two
     * threads that both pass the first check still build only one.
     */
    public static ExecutionSettings getInstance()
    {
        if (instance == null)
        {
            synchronized(ExecutionSettings.class)
            {
                if (instance == null)
                {
                    instance = new ExecutionSettings();
                }
            }
        }
        return instance;
    }
     

    /**
     * Parses FileVersion from the store and gives 0 on any failure, such as a missing or
     * non-numeric value; getInitialResponse treats version 1 as Base64 text.
     */
    private int readFileVersion()
    {
    	int version = 0;
    	
    	try
    	{
    		version = Integer.valueOf(getStore().getJoinedValues("FileVersion"));
    	}
    	catch(Exception e)
    	{
    		// keep 0 when the version is missing or invalid
    	}
    	
    	return version;
    }

    /**
     * Unscrambles the stored EncryptionKey over its full length, takes its ISO-8859-1 bytes and
     * configures the shared cipher together with the DisableEncryption flag. An absent or empty
     * key passes null. Returns false only when configuration throws InvalidKeyException.
     */
    private boolean initEncryption() throws UnsupportedEncodingException
    {
        boolean noEncryption = isSettingEnabled("DisableEncryption");
        byte[] encryptionKey = null;

        String key = getStore().lookup("EncryptionKey");

        if (!TextUtils.isNullOrEmpty(key))
        {
        	encryptionKey = StringScrambler.unscramble(key, 0, key.length()-1).getBytes(Xml.Encoding.ISO_8859_1.toString());
        }

        try 
        {
        	EncryptedCache.getInstance().configure(noEncryption, encryptionKey);
        } 
        catch (InvalidKeyException e) 
        {                    
        	return false;
        }

        return true;
    }


    /**
     * Asserts on every call that the file exists, then loads it once and reuses the cached store
     * until invalidate clears it.
     */
    public XmlProperties getStore() 
    {
    	CommonUtils.assertTrue(new File(getFilePath()).exists());
    	if (store == null)
        {
            store = new XmlProperties(getFilePath());
        }
        return store;
    }

    /**
     * The name is the task name, or "execution.properties" when there is none, followed by
     * "_LastOffline", under the cache directory. The whole path, directory included, is
     * lowercased, so task "Orders" gives ".../orders_lastoffline".
     */
    public String getFilePath() 
    {
        String fileName = String.format(
        		"%1$s_%2$s",
        		(ClientManager.getInstance().getTaskName() != null) ? 
        		ClientManager.getInstance().getTaskName() : 
        		"execution.properties",
        		"LastOffline"
        		);
        
        return (CacheManager.getCacheDir() + "/" + fileName).toLowerCase();
    }

    /**
     * Returns "" when no InitialResponse is stored. With encryption off, the stored UTF-8 bytes
     * come back unchanged. Otherwise a version 1 value is first Base64-decoded from ASCII text,
     * while any other version is decrypted as stored. Decryption always uses an empty IV, and the
     * result is read as UTF-8.
     */
    public String getInitialResponse() throws UnsupportedEncodingException
    {
        byte[] decrypted;
        String encoding = Xml.Encoding.UTF_8.toString();
        CacheCipher cipher = EncryptedCache.getInstance();   
        int version = readFileVersion();
        
        if (getStore().getJoinedValues("InitialResponse")==null)
        {
        	return "";
        }
        
        byte[] encrypted = getStore().getJoinedValues("InitialResponse").getBytes(Xml.Encoding.UTF_8.toString());
               
        if (cipher.isNoEncryption())
        {
        	decrypted = encrypted;
        	encoding = Xml.Encoding.UTF_8.toString();
        }
        else
        {
        	byte[] src = (version == 1) ? Base642.decodeToBytes(new String(encrypted, 0, encrypted.length, Xml.Encoding.US_ASCII.toString())) : encrypted;           
        	String iv = "";
        	decrypted = cipher.decrypt(src, iv);
        	encoding = Xml.Encoding.UTF_8.toString();
        }
        
        return new String(decrypted, 0, decrypted.length, encoding);
    }
    
    /**
     * Returns the first quoted text after "publicName" that follows "StartupProgram" in the
     * initial response; for example, StartupProgram publicName="Main" gives Main. Returns "" when
     * StartupProgram is absent.
     */
    public String getStartupPublicName() throws UnsupportedEncodingException
    {
    	String startupPublicName = "";
    	String ir = getInitialResponse();
    	int idx = ir.indexOf("StartupProgram");
    	
    	if (idx > -1)
    	{
    		String s = ir.substring(idx + "StartupProgram".length());
    		idx = s.indexOf("publicName");
    		CommonUtils.assertTrue(idx > -1);
    		
    		s = s.substring(idx + "publicName".length());
    		idx = s.indexOf("\"");
    		CommonUtils.assertTrue(idx > -1);
    		s = s.substring(idx + 1);    		
    		int idx2 = s.indexOf("\"");
    		CommonUtils.assertTrue(idx + 1 > -1);
    		
    		startupPublicName = s.substring(0, idx2);    		
    	}
    	
    	return startupPublicName;
    }

    /**
     * A stored SecureMessages value decides, with Y in any case meaning true. When it is absent,
     * messages are secure unless DisableEncryption is Y.
     */
    public boolean isSecureMessages() 
    {
    	String s = getStore().lookup("SecureMessages");
    	
        return !TextUtils.isNullOrEmpty(s) ? s.equalsIgnoreCase("Y") : !isSettingEnabled("DisableEncryption");
    }

    /**
     * True only when UnsynchronizedMetadata is set to Y in any case.
     */
    public boolean isUnsynchronizedMetadata()
    {
    	String s = getInstance().getStore().lookup("UnsynchronizedMetadata");
    	
    	return !TextUtils.isNullOrEmpty(s) ? s.equalsIgnoreCase("Y") : false;
    }

    /**
     * Saves a clone of the store with UnsynchronizedMetadata set to Y and puts back the file's
     * earlier modification time. With encryption off, the initial response is first wrapped in a
     * CDATA section on its own lines.
     */
    public void enableUnsynchronizedMetadata() 
    {
		String filePath = getFilePath();
        String timeStamp = FileUtil.getLastModifiedString(filePath);

        XmlProperties properties = getStore().clone();
        properties.addValue("UnsynchronizedMetadata", "Y");
        String s = properties.getJoinedValues("InitialResponse");
        if (isSettingEnabled("DisableEncryption"))
        {
        	properties.setValue("InitialResponse", "<![CDATA[" + DeviceInfo.lineSeparator + s + DeviceInfo.lineSeparator + "]]>");
        }
        properties.saveToFile(filePath);
        FileUtil.setLastModified2(filePath, timeStamp);
    }

    /**
     * Configures encryption first, then deletes the settings file when the key is rejected or
     * ClientManager reports that scrambling is off. The cached store field is left as it was.
     */
    public void deleteIfInvalid() throws UnsupportedEncodingException 
    {
    	String filePath = getFilePath();
        boolean encryptionIsValid = initEncryption();
        
        if (!encryptionIsValid || !ClientManager.getInstance().shouldScramble())
        {
        	FileUtil.deleteFile(filePath);
        }
    }

    /**
     * Drops the stored settings: the file is deleted and the cached store is forgotten.
     */
    public void invalidate()
    {
        FileUtil.deleteFile(getFilePath());
        store = null;
    }

    /**
     * Writes through the store field directly, so getStore must have loaded it before this call.
     * The file's modification time is restored after the save.
     */
    public void saveInitialResponse(String data) 
    {            
        String filePath = getFilePath();            
        String timeStamp = FileUtil.getLastModifiedString(filePath);
        store.setValue("InitialResponse", data);
        store.saveToFile(filePath);  
        FileUtil.setLastModified2(filePath, timeStamp);
    }

    
    /**
     * Y in any letter case means enabled; a missing value or any other value means disabled.
     */
    private boolean isSettingEnabled(String name)
    {
    	String s = getStore().lookup(name);
    	
        return (!TextUtils.isNullOrEmpty(s) && s.equalsIgnoreCase("Y"));
    }
}
