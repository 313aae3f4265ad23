/*
 * Loads .properties files from the app's assets into one main configuration plus a list of
 * regional ones, and answers lookups against them through a lazily created singleton. loadConfigs
 * fills both sets. Every root asset whose name matches a wildcard and that defines "region" joins
 * the regional list, and then the main file becomes the current config. Each file read through
 * loadProperties has its shop_id, shop_password and api_url values passed through rot13 and gains
 * a "filename" entry. findConfigForRegion picks a regional set by region or country code, while
 * the getters read the main set and return defaults when it is null.
 */
package app.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

public class AssetsPropertyReader {
    /**
     * Main configuration; getApiUrl, getPhonePrefix and getConfig fall back to defaults when it is
     * null.
     */
    private Properties config;
    /**
     * Regional configurations, each holding a "region" value; rebuilt by every loadConfigs call
     * that is not skipped.
     */
    private final ArrayList<Properties> configs = new ArrayList<>();
    private final String tag = "AssetsPropertyReader";
    /**
     * Wildcard and main file name of the last load, compared by loadConfigs to skip a repeat call
     * with the same arguments.
     */
    private String wildcard = "";
    private String mainFileName = "";
    
    private static AssetsPropertyReader instance;

    private AssetsPropertyReader() {        
        config = new Properties();  

        if (config == null){
            config = new Properties();
        }
        else{
            config.clear();
        }
    }
    
    /**
     * The "region_string" value names a string resource, which is looked up by name in this
     * package. If that lookup throws (for example when no such resource exists and the id is 0),
     * the raw value is kept. A null result then falls back to the "region" value, and finally to
     * an empty string.
     */
    private synchronized String resolveRegionName(Context context, Properties config){
        
        String regionString = config.getProperty("region_string");

        String region = regionString;
        
        try {                        
            String packageName = context.getPackageName();            
            int regionStringId = context.getResources().getIdentifier(regionString, "string", packageName);            
            region =  context.getString(regionStringId);

        } catch (Exception ignored) {
        }
        
        if (region == null){
            region = config.getProperty("region");
        }
        
        if (region == null)
        {
            region = "";
        }
        return region;
    }
    
    public static synchronized AssetsPropertyReader getInstance() {
        if (instance == null) {
            instance = new AssetsPropertyReader();
        }
        return instance;
    }
     
    public synchronized String getApiUrl(){
    
        if (config != null){
            // The value is already rot13-decoded by loadProperties; null when the key is missing.
            return config.getProperty("api_url");
        }
        
        return "";
    }
    
    public synchronized Properties getConfig() {
        if (config == null){
            return new Properties();
        }
        return config;
    }    
    
    public synchronized String getPhonePrefix(){

        if (config != null){
            return config.getProperty("phone_prefix");
        }
        
        return "";
    }    
    
    /**
     * Returns the first regional set whose "region" equals the argument or whose comma-separated
     * "countries" list contains it exactly. Entries are not trimmed, so "FI, SE" matches "FI" but
     * not "SE". With no match, or a null region, the main config is returned.
     */
    public synchronized Properties findConfigForRegion(String region){
        
        if (region == null){
            return config;
        }
        
        for (Properties config : configs){
            
            String tmp = config.getProperty("region");
            
            if (tmp != null && tmp.equals(region)){
                return config;
            }                
            
            tmp = config.getProperty("countries");
            if (tmp != null){
                
                String[] countryCodes = tmp.split(",");

                for (String item : countryCodes){
                    if (item.equals(region)){
                        return config;
                    }
                }       
            }
            else{
                // A regional set without "countries" is only logged; its "region" match above
                // still applies.
                Log.e(tag, "NO countrystring for property : " + config.getProperty("description"));
            }
        }
            
        // The loop variable is out of scope here, so this returns the main config field.
        return config;
    }
    
    
    /**
     * Returns the live internal list, so callers see later reloads, and any change they make
     * affects findConfigForRegion.
     */
    public ArrayList<Properties> getConfigs(){
        return configs;
    }
 
     /**
      * Loads the file afresh instead of using the cached sets. A two-letter "region" is treated as
      * a country code and named via Locale.getDisplayCountry(), which uses the default display
      * locale, so currentLang only sets the Locale's language. Longer values go through
      * resolveRegionName. The file must define "region", otherwise region.length() throws.
      */
     public String getCountryName(Context context, String filename, String currentLang){
        
        String countryName = "";
        
        AssetManager assetManager = context.getAssets();
                    
        Properties regionCfg = loadProperties(assetManager, filename);

        if (regionCfg != null) {

            String region = regionCfg.getProperty("region");

            if (region.length() == 2){
                countryName = new Locale(currentLang, region).getDisplayCountry();
            }
            else{
                countryName = resolveRegionName(context, regionCfg);
            }
        }
        else{
            return "";
        }

        return countryName;
    }

    /**
     * Skips all work when both names equal those of the previous call. The names are recorded
     * before loading, so a repeat call returns early even if the earlier load failed.
     */
    public synchronized void loadConfigs(AssetManager am, String wildCardFilename, String mainFile){

        if (mainFileName.equals(mainFile) && wildcard.equals(wildCardFilename)){
            return;
        }

        // config is null when the previous main file failed to load.
        if (config != null){
            config.clear();
        }
        configs.clear();

        mainFileName = mainFile;
        wildcard = wildCardFilename;

        config = new Properties();            

        // Only "**" is turned into ".*" and the rest is used as a regular expression unchanged, so
        // a "." matches any character; for example "cfg_**.properties" becomes
        // "cfg_.*.properties".
        String wc = wildCardFilename.replaceAll("\\*\\*", ".*");

        try {
            // Lists only the root of the assets folder. An IOException here leaves the regional
            // list empty or partly filled, but the main file below is still loaded.
            String[] files = am.list("");
            for (String filename : files) {
                if (filename.matches(wc)) {

                    Properties tmpConfig = loadProperties(am, filename);

                    // Files that fail to load or lack "region" are skipped.
                    if (tmpConfig != null && tmpConfig.getProperty("region") != null){
                        configs.add(tmpConfig);
                    }
                }
            }

        } 
        catch (IOException e) {
            e.printStackTrace();
        }

        // Loaded last, after the regional sets; a failed load leaves config null.
        config = loadProperties(am, mainFile);
    }

    /**
     * Returns null when either argument is null or reading fails. The shop_id, shop_password and
     * api_url keys must all be present, because rot13 dereferences its argument; a missing one
     * ends in the generic catch, and the whole file yields null.
     */
    public Properties loadProperties(AssetManager am, String filename){    
        
        Properties properties = null;
        
        if (filename != null && am != null) {
            
            InputStream in;
            
            try {                

                in = am.open(filename);    
                
                if (in != null) {
                    
                    properties = new Properties();
                    properties.load(in);

                    
                    String shopId = properties.getProperty("shop_id");
                    String shopPwd = properties.getProperty("shop_password");
                    String apiUrl = properties.getProperty("api_url");
                    
                    String decodedId = rot13(shopId);
                    String decodedPwd = rot13(shopPwd);
                    String decodedUrl = rot13(apiUrl);
                    
                    properties.setProperty("shop_id", decodedId);
                    properties.setProperty("shop_password", decodedPwd);
                    properties.setProperty("api_url", decodedUrl);
                    
                    // Records the source asset name inside the set itself.
                    properties.setProperty("filename", filename);
                    
                    in.close();
                }
            }
            catch (IOException e) {
                Log.e(tag, "IOException when loading file. " + filename);
                properties = null;
            }
            catch (Exception e){
                Log.e(tag, "Error loading properties", e);
                properties = null;
            }
        }
            
        return properties;
    }

    /**
     * Rotates ASCII letters by 13 within their case, so applying it twice restores the input; for
     * example "Abz" becomes "Nom". Other characters, including digits and non-ASCII letters, pass
     * through unchanged.
     */
    public String rot13(String message) {

        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < message.length(); i++) {
            
            char cipher = message.charAt(i);

        if     (cipher >= 'a' && cipher <= 'm'){
            cipher += 13;
        }
            else if (cipher >= 'A' && cipher <= 'M'){
            cipher += 13;
        }
            else if (cipher >= 'n' && cipher <= 'z'){
            cipher -= 13;
        }
            else if (cipher >= 'N' && cipher <= 'Z'){
            cipher -= 13;
        }   
        
            sb.append(cipher);
        }
        
        return sb.toString();
    }

    /**
     * Appends ".properties", so "main" reads the asset "main.properties".
     */
    public Properties loadPropertiesNamed(AssetManager am, String name) {
        return loadProperties(am,name+ ".properties");
    }
}
