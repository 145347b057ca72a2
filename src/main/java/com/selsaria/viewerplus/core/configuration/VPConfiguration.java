/*
 * Holds the app's configuration as a singleton built once by init and read everywhere through
 * getInstance. On construction it reads environment and store names from the manifest meta-data,
 * then parses the main JSON asset with Gson and merges two optional JSON assets into the same tree
 * under "tray" and "catalog". Values are looked up by dotted paths that walk nested maps and
 * lists, and each map step is steered by the environment and store suffixes. A separate panel
 * configuration is installed as a tar bundle, either from assets or from a web-service download,
 * then unpacked into the file manager's directories and parsed with Jackson. The stored
 * configuration version is sent with the next update request.
 */
package com.selsaria.viewerplus.core.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelConfiguration;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;
import com.selsaria.viewerplus.core.data.service.runnable.DownloadRunnable;
import com.selsaria.viewerplus.core.data.service.runnable.OnProgressUpdateCallback;
import com.selsaria.viewerplus.core.utils.VPFileUtils;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VPConfiguration {

    /**
     * Only this main file is read unconditionally; the tray and catalog files below are optional
     * and are skipped when absent.
     */
    private static final String CONFIGURATION_FILENAME = "viewerplus_configuration.json";

    private static final String TRAY_CONFIGURATION_FILENAME = "tray_sections.json";
    private static final String CATALOG_CONFIGURATION_FILENAME = "catalog_sections.json";

    /**
     * Meta-data names read in fetchSettingsFromManifest; their values must spell an enum constant
     * name exactly.
     */
    private static final String ENVIROMENT_KEY = "enviroment";

    /**
     * These section names form the first segment of the dotted paths used by the feature getters
     * further down.
     */
    private static final String GLOBAL_KEY = "global";
    private static final String CONTENTS_KEY = "contents";
    private static final String PREVIEW_KEY = "preview";
    private static final String SEARCH_KEY = "search";
    private static final String INDEX_KEY = "index";
    private static final String NOTES_KEY = "notes";
    private static final String SUMMARY_KEY = "summary";
    private static final String EXTRAS_KEY = "extras";
    private static final String HELP_KEY = "help";
    private static final String PEN_KEY = "pen";
    private static final String RICHTEXT_KEY = "richText";
    private static final String SLIDER_KEY = "slider";
    private static final String SHARING_KEY = "sharing";
    private static final String BINDER_KEY = "binder";
    private static final String NEWSSTAND_KEY = "newsstand";
    private static final String MOSAIC_KEY = "mosaic";
    private static final String KIOSK_KEY = "kiosk";
    private static final String LOGIN_KEY = "login";
    private static final String BOOKMARK_KEY = "bookmark";
    private static final String GOOGLE_CLOUD_MESSAGING_KEY = "googleCloudMessaging";
    private static final String STORE_KEY = "store";
    private static final String PURCHASES_KEY = "purchases";
    private static final String MARKER_KEY = "marker";
    private static final String FEEDBACK_UPDATE_KEY = "feedbackUpdateIssue";

    private static Logger log = LoggerFactory.getLogger(VPConfiguration.class);

    /**
     * Set once by init and never replaced, so every caller shares the same parsed tree.
     */
    private static VPConfiguration mInstance;

    private Context mContext;
    private Enviroment mEnviroment;
    private Store mStore;
    /**
     * Root of the merged JSON tree: the main file's top-level keys, plus "tray" and "catalog"
     * entries when those assets parse.
     */
    private Map<String, Object> mMainMap;
    /**
     * Replaced by each successful parseConfiguration; copyAndFetchFromAssets sets an empty
     * instance when installation fails.
     */
    private VPPanelConfiguration mPanelConfiguration;

    SharedPreferences prefs;

    /**
     * Returns null until init has run, so init must be called first, for example from the
     * application start-up.
     */
    public static VPConfiguration getInstance() {
        return mInstance;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; later calls ignore
     * their context and return the existing one.
     */
    public static synchronized VPConfiguration init(Context context) {
        log.debug("init");
        if (mInstance != null) return mInstance;

        log.debug("Initializing...");

        VPConfiguration configuration = new VPConfiguration(context);
        mInstance = configuration;
        return configuration;

    }

    /**
     * The order matters: suffixes are needed by fetchObject and are logged straight away, so the
     * manifest is read before any JSON.
     */
    private VPConfiguration(Context context) {
        mContext = context;

        // Must run before the log lines below, which call getSuffix on both fields.
        fetchSettingsFromManifest();

        log.info("ENVIROMENT SUFFIX: " + mEnviroment.getSuffix());
        log.info("STORE SUFFIX: " + mStore.getSuffix());

        /** CONFIG FILE */
        InputStream is = null;
        // When the asset cannot be opened, the error is only logged and the stream stays null.
        try {
            is = mContext.getAssets().open(CONFIGURATION_FILENAME);
        } catch (IOException e) {
            log.error("Wrong configuration file!");
            e.printStackTrace();
        }

        log.debug("Start json parser...");
        Reader reader = new InputStreamReader(is);
        Gson gson = new Gson();
        // Gson maps the top level to a HashMap; nested objects become maps, arrays become
        // ArrayLists and plain values become strings, numbers or booleans.
        mMainMap = gson.fromJson(reader, HashMap.class);
        VPUtilities.closeQuietly(is);
        log.debug("... json parsing complete!");


        /** TRAY FILE */
        InputStream tray_is = null;
        // A missing tray asset throws IOException, which is logged and leaves mMainMap without a
        // "tray" entry.
        try {
            tray_is = mContext.getAssets().open(TRAY_CONFIGURATION_FILENAME);
            log.debug("tray configuration found, parsing ...");
            Reader tray_reader = new InputStreamReader(tray_is);
            HashMap<String, Object> mTrayMap = gson.fromJson(tray_reader, HashMap.class);
            if (mTrayMap != null) {
                log.debug("tray configuration parsed.");
                // Merging under one key lets lookups such as "tray.x" use the same path walker as
                // the main file.
                mMainMap.put("tray", mTrayMap);
            } else {
                log.error("tray configuration parsing failed.");
            }
        } catch (IOException e) {
            log.error("Tray configuration not exists");
        } finally {
            VPUtilities.closeQuietly(tray_is);
        }

        /** CATALOG FILE */
        InputStream catalog_is = null;
        // Handled the same way as the tray file: optional, and merged under "catalog" only when it
        // parses to a non-null map.
        try {
            catalog_is = mContext.getAssets().open(CATALOG_CONFIGURATION_FILENAME);
            log.debug("catalog configuration found, parsing ...");
            Reader catalog_reader = new InputStreamReader(catalog_is);
            HashMap<String, Object> mCatalogMap = gson.fromJson(catalog_reader, HashMap.class);
            if (mCatalogMap != null) {
                log.debug("catalog configuration parsed.");
                mMainMap.put("catalog", mCatalogMap);
            } else {
                log.error("catalog configuration parsing failed.");
            }
        } catch (IOException e) {
            log.error("Catalog configuration not exists");
        } finally {
            VPUtilities.closeQuietly(catalog_is);
        }
    }


    /**
     * Falls back to DEFAULT and NONE only when the package info cannot be found; a found package
     * always goes through valueOf.
     */
    private void fetchSettingsFromManifest() {
        ApplicationInfo ai = null;
        try {
            String packageName = mContext.getPackageName();
            log.info("PackageName: " + packageName);

            ai = mContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("NameNotFoundException");
            e.printStackTrace();
        }

        if (ai != null) {
            // metaData is read directly, so the manifest is expected to declare both meta-data
            // entries.
            String enviromentValue = ai.metaData.getString(ENVIROMENT_KEY);
            log.info("ENVIROMENT MANIFEST VALUE: " + enviromentValue);
            // Enum.valueOf matches the constant name, not the suffix, and throws
            // IllegalArgumentException for an unknown or null name; for example "DEV" gives DEV,
            // whose suffix is "_DEV".
            Enviroment enviromentEnum = Enviroment.valueOf(enviromentValue);

            log.info("ENVIROMENT ENUM: " + enviromentEnum);
            mEnviroment = enviromentEnum;

            String storeValue = ai.metaData.getString(STORE_KEY);
            log.info("STORE MANIFEST VALUE: " + storeValue);
            Store storeEnum = Store.valueOf(storeValue);

            log.info("STORE ENUM: " + storeEnum);
            mStore = storeEnum;
        } else {
            // These defaults keep getSuffix calls in the constructor and fetchObject from failing
            // on null fields.
            mEnviroment = Enviroment.DEFAULT;
            mStore = Store.NONE;
        }
    }

    /**
     * Callbacks for fetchConfiguration and copyAndFetchFromAssets; exactly one of the two is
     * called per completed attempt of each method.
     */
    public interface OnFetchConfigurationListener {
        void onFetchComplete();

        void onFetchFail();
    }

    /**
     * Runs a first-time install from assets when no panel file is on disk, then always asks the
     * web service for an update, sending the app build number and the last installed configuration
     * version.
     */
    public void fetchConfiguration(final OnFetchConfigurationListener listener) {
        log.debug("fetchConfiguration");
        HashMap<String, String> headers = new HashMap<>();

        log.debug("putHeader buildnumber");
        // The build number travels as a header so the server can pick a bundle for this app
        // version.
        headers.put("buildnumber", String.valueOf(VPUtilities.getAppVersionCode()));

        log.debug("getConfigurationVersion");
        // Version of the panel configuration installed last; it is 0 before any install, which is
        // stored by both install paths below.
        int configurationVersion = VPApplication.getInstance().getSharedPreferences("conf_v", 0).getInt("conf_v", 0);

        File configPanels = new File(VPApplication.getInstance().getFileManager().getConfigurationDir() + File
                .separator + "catalogPanels.json");
        // With no installed catalogPanels.json, the bundled asset is installed first, and that
        // call already notifies the listener; the download below still follows.
        if (!configPanels.exists()) {
            copyAndFetchFromAssets(listener);
        }

        log.debug("fetching...");
        // The callback below does all post-download work; the progress hooks are left empty
        // because only the final result is used.
        DownloadRunnable runnable = VPApplication.getInstance().getWebservice().updateConfiguration(headers,
                configurationVersion, new OnProgressUpdateCallback() {
                    @Override
                    public void onBeforeDownloadStart(long fileSize, int responseCode, HashMap<String, String>
                            responseHeaders) {
                        //no implementation needed
                    }

                    @Override
                    public void onProgressUpdate(int progressPercentage, long progressSize) {
                        //no implementation needed
                    }

                    @Override
                    public void onDownloadFinish(DownloadResult result, boolean isSuccessResultCode, File out) {
                        log.debug("onDownloadFinish");
                        log.debug("onDownloadFinish result: %s isSuccessResultCode: %s out: %s EXISTS: %s", result,
                                isSuccessResultCode, out, out.exists());
                        // Both checks must pass: the download result and the HTTP status. Any
                        // other combination goes to the failure branch and re-parses what is
                        // already installed.
                        if (result.equals(DownloadResult.SUCCESS) && isSuccessResultCode) {
                            try {
                                File extractTo = new File(VPApplication.getInstance().getFileManager().getCacheDir()
                                        + File.separator + "conf");
                                // Unpacks into cache/conf, which is expected to hold a descriptors
                                // and a resources folder.
                                VPUtilities.unTarFile(out, extractTo, false);
                                // The downloaded panel file is test-parsed before anything is
                                // moved, so a bundle that Jackson cannot map never replaces the
                                // installed descriptors.
                                if (checkPanelsConfiguration(new File(extractTo +
                                        File.separator + "descriptors" + File.separator + "catalogPanels.json"))) {
                                    File configsDir = new File(VPApplication.getInstance().getFileManager()
                                            .getCacheDir() + File.separator + "conf" + File.separator + "descriptors");
                                    File resourcesDir = new File(VPApplication.getInstance().getFileManager()
                                            .getCacheDir() + File.separator + "conf" + File.separator + "resources");
                                    // Descriptors go to the configuration directory, where
                                    // parseConfiguration reads catalogPanels.json; resources go to
                                    // the resources directory.
                                    VPFileUtils.moveFromDirToDir(configsDir,
                                            VPApplication.getInstance().getFileManager().getConfigurationDir());
                                    VPFileUtils.moveFromDirToDir(resourcesDir,
                                            VPApplication.getInstance().getFileManager().getResourcesDir());
                                    out.delete();
                                    extractTo.delete();
                                    // Re-parse from the configuration directory, so
                                    // mPanelConfiguration reflects the newly moved file before its
                                    // version is stored.
                                    parseConfiguration();
                                    SharedPreferences.Editor ed = VPApplication.getInstance().getSharedPreferences("conf_v", 0).edit();
                                    // Storing the parsed version makes the next fetchConfiguration
                                    // request send it, so commit() writes it synchronously before
                                    // the listener runs.
                                    ed.putInt("conf_v", mPanelConfiguration.getVersion());
                                    ed.commit();
                                    listener.onFetchComplete();
                                } else {
                                    // On a rejected bundle the listener is told first, and then
                                    // the installed panel file is parsed again.
                                    listener.onFetchFail();
                                    parseConfiguration();
                                }
                            } catch (IOException e) {
                                // An I/O error while unpacking or moving is reported as a
                                // failure.
                                e.printStackTrace();
                                listener.onFetchFail();
                                parseConfiguration();
                            }
                        } else {
                            listener.onFetchFail();
                            parseConfiguration();
                        }
                    }

                    @Override
                    public boolean isCancelledCallback() {
                        // Always false, so the download is never cancelled from this side.
                        return false;
                    }
                });
        // Invoked directly, so the download and the callback run on the calling thread before
        // fetchConfiguration returns.
        runnable.run();
    }


    /**
     * Installs the bundle shipped in assets the same way a download is installed, but without
     * validating it first, and reports the outcome to the listener.
     */
    private void copyAndFetchFromAssets(final OnFetchConfigurationListener listener) {
        log.debug("copyAndFetchConfigurationFromAssets");
        boolean fetchFailed = true;

        File out = new File(VPApplication.getInstance().getFileManager().getCacheDir() + File.separator + "conf.tar");
        // The asset is copied to cache/conf.tar so the same untar and move path as for downloads
        // can be used.
        VPUtilities.copyFileFromAssetsToPath("configuration_bundle.tar", out, true);
        try {
            File extractTo = new File(VPApplication.getInstance().getFileManager().getCacheDir()
                    + File.separator + "conf");
            VPUtilities.unTarFile(out, extractTo, false);
            File configsDir = new File(VPApplication.getInstance().getFileManager().getCacheDir() + File.separator +
                    "conf" + File.separator + "descriptors");
            File resourcesDir = new File(VPApplication.getInstance().getFileManager().getCacheDir() + File.separator +
                    "conf" + File.separator + "resources");
            log.debug("moveDirFromDirToDir %s -> %s", configsDir, VPApplication.getInstance().getFileManager().getConfigurationDir());
            VPFileUtils.moveFromDirToDir(configsDir, VPApplication.getInstance().getFileManager().getConfigurationDir());
            log.debug("moveDirFromDirToDir %s -> %s", resourcesDir, VPApplication.getInstance().getFileManager().getResourcesDir());
            VPFileUtils.moveFromDirToDir(resourcesDir, VPApplication.getInstance().getFileManager().getResourcesDir());
            out.delete();
            extractTo.delete();
            parseConfiguration();
            // parseConfiguration swallows its own errors, so a null result is turned into an
            // IOException here to reach the failure branch.
            if (mPanelConfiguration == null) throw new IOException("Panel configuration not parsed");
            SharedPreferences.Editor ed = VPApplication.getInstance().getSharedPreferences("conf_v", 0).edit();
            ed.putInt("conf_v", mPanelConfiguration.getVersion());
            ed.commit();
            // Reached only when unpacking, moving, parsing and storing the version have all
            // completed.
            fetchFailed = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fetchFailed) {
            log.info("fetchFail");
            // Setting an empty panel configuration on failure means getPanelConfiguration returns
            // a non-null object after this method.
            mPanelConfiguration = new VPPanelConfiguration();
            listener.onFetchFail();
        } else {
            log.info("fetchComplete");
            listener.onFetchComplete();
        }
    }

    /**
     * Loads catalogPanels.json from the configuration directory into mPanelConfiguration. On any
     * read or mapping error the exception is printed and the previous value stays, which may still
     * be null.
     */
    private void parseConfiguration() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            InputStream panelsIs = new FileInputStream(VPApplication.getInstance().getFileManager().getConfigurationDir() +
                    File.separator + "catalogPanels.json");
            TypeReference<VPPanelConfiguration> typeRefPanel = new TypeReference<VPPanelConfiguration>() {
            };
            // Jackson maps the JSON onto the VPPanelConfiguration POJO; the TypeReference only
            // carries that target type.
            mPanelConfiguration = mapper.readValue(panelsIs, typeRefPanel);

            log.debug("panelConfigurationParsed!" + mPanelConfiguration);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the file opens and maps onto VPPanelConfiguration. The parsed value
     * is discarded, so this does not change any state.
     */
    private boolean checkPanelsConfiguration(File downloadedConfiguration) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            InputStream panelsIs = new FileInputStream(downloadedConfiguration);
            TypeReference<VPPanelConfiguration> typeRefPanel = new TypeReference<VPPanelConfiguration>() {
            };
            mapper.readValue(panelsIs, typeRefPanel);

            log.debug("checkPanelsConfiguration=true");
            return true;
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        log.debug("checkPanelsConfiguration=false");
        return false;
    }

    public Enviroment getEnviroment() {
        return mEnviroment;
    }


    public Store getStore() {
        return mStore;
    }

    // region Getter configurations

    public boolean getBooleanForKey(String key, boolean defaultValue) {
        // Walks mMainMap. The Map overloads below let callers resolve the same kind of path inside
        // a sub-tree returned by getMapForKey or getElementsForKey.
        return getBooleanForKey(mMainMap, key, defaultValue);
    }

    public int getIntForKey(String key, int defaultValue) {
        return getIntForKey(mMainMap, key, defaultValue);
    }

    public String getStringForKey(String key, String defaultValue) {
        return getStringForKey(mMainMap, key, defaultValue);
    }

    public float getFloatForKey(String key, float defaultValue) {
        return getFloatForKey(mMainMap, key, defaultValue);
    }

    public Class<?> getClassForKey(String key, Class<?> defaultValue) {
        return getClassForKey(mMainMap, key, defaultValue);
    }

    // endregion

    // region For subconfigurations

    public boolean getBooleanForKey(Map<String, Object> rootNode, String key, boolean defaultValue) {
        // Each typed getter shares one pattern: resolve the path, accept the element only when its
        // type flag matches, otherwise log a warning and return the caller's default. Both a
        // missing key and a value of the wrong type give the default.
        boolean returnValue = defaultValue;
        VPConfigurationElement element = getValueForKey(rootNode, key);
        if (element != null && element.isBool) {
            returnValue = element.boolValue();
        } else {
            log.warn(String.format("KEY %s not found or wrong type requested (default value: %B)", key, defaultValue));
        }

        return returnValue;
    }

    public int getIntForKey(Map<String, Object> rootNode, String key, int defaultValue) {
        int returnValue = defaultValue;
        VPConfigurationElement element = getValueForKey(rootNode, key);
        if (element != null && element.isInt) {
            returnValue = element.intValue();
        } else {
            log.warn(String.format("KEY %s not found or wrong type requested (default value: %d)", key, defaultValue));
        }

        return returnValue;
    }

    public String getStringForKey(Map<String, Object> rootNode, String key, String defaultValue) {
        String returnValue = defaultValue;
        VPConfigurationElement element = getValueForKey(rootNode, key);
        if (element != null && element.isString) {
            returnValue = element.stringValue();
        } else {
            log.warn(String.format("KEY %s not found or wrong type requested (default value: %s)", key, defaultValue));
        }

        return returnValue;
    }

    public float getFloatForKey(Map<String, Object> rootNode, String key, float defaultValue) {
        float returnValue = defaultValue;
        VPConfigurationElement element = getValueForKey(rootNode, key);
        if (element != null && element.isFloat) {
            returnValue = element.floatValue();
        } else {
            log.warn(String.format("KEY %s not found or wrong type requested (default value: %f)", key, defaultValue));
        }

        return returnValue;
    }

    /**
     * The warning calls defaultValue.getName(), so a non-null default is needed whenever the key
     * is missing or is not a class.
     */
    public Class<?> getClassForKey(Map<String, Object> rootNode, String key, Class<?> defaultValue) {
        Class<?> returnValue = defaultValue;
        VPConfigurationElement element = getValueForKey(rootNode, key);
        if (element != null && element.isClass) {
            returnValue = element.classValue();
        } else {
            log.warn(String.format("KEY %s was not found or wrong type requested (default value: %s)", key, defaultValue.getName()));
        }

        return returnValue;
    }

    // endregion

    // region Getter for values

    public VPConfigurationElement getValueForKey(String path) {
        // Returns null when the path cannot be resolved, so callers that chain a value call on it
        // need the key to exist.
        return getValueForKey(mMainMap, path);
    }

    /**
     * Walks a dotted path from rootNode. Segments before the last step into maps by key (through
     * fetchObject) or into lists by numeric index. The last segment must name a String inside a
     * map, and that string is wrapped in a VPConfigurationElement. Example: "contents.url" splits
     * into "contents" and "url"; step 0 moves to the contents map, and step 1 wraps its url
     * string.
     */
    public VPConfigurationElement getValueForKey(Map<String, Object> rootNode, String path) {
        log.debug("getValueForKey: " + path);
        // A regex split on a literal dot; a path with no dot gives one segment, which is handled
        // by the final-key branch directly.
        String[] split = path.split("\\.");
        Object currentNode = rootNode;
        VPConfigurationElement returnValue = null;
        int splitLenght = split.length;
        for (int i = 0; i < splitLenght; ++i) {
            // Check for final key
            if (i == splitLenght - 1) {
                // The last segment can only be read from a map; if the walk ended on a list or on
                // null, the result stays null.
                if (currentNode instanceof Map<?, ?>) {
                    log.info("MAP INSTANCE for key: (" + split[i] + ") ");
                    Object object = fetchObject((Map<String, Object>) currentNode, split[i]);

                    // Only JSON strings produce an element, so a value written as a JSON boolean
                    // or number resolves to null here, even for getBooleanForKey.
                    if (object instanceof String) {
                        try {
                            // VPConfigurationElement parses the string and may throw; in that case
                            // the error is logged and null is returned.
                            returnValue = new VPConfigurationElement((String) object);
                        } catch (Exception e) {
                            log.error("WRONG SINTAX: (" + split[i] + ", " + (String) object + ")");
                            e.printStackTrace();
                        }
                    } else {
                        log.info("FAIL GETTING VALUE FOR PATH: " + path);
                    }
                } else {
                    log.info("FAIL GETTING VALUE PATH: " + path);
                }
            } else {
                if (currentNode instanceof Map<?, ?>) {
                    log.info("MAP INSTANCE for key: (" + split[i] + ") ");
                    // A missing key sets currentNode to null, so every later step falls into the
                    // final else branch and the method returns null.
                    currentNode = fetchObject((Map<String, Object>) currentNode, split[i]);
                } else if (currentNode instanceof ArrayList<?>) {
                    log.info("ARRAYLIST INSTANCE for key: (" + split[i] + ") ");
                    try {
                        // In lists, a segment is used as a zero-based index: "a.2.b" takes the
                        // third element of list a and then reads b from it. An index outside the
                        // list throws IndexOutOfBoundsException, which is not caught here.
                        int arrayIndex = Integer.parseInt(split[i]);
                        currentNode = ((ArrayList<?>) currentNode).get(arrayIndex);
                    } catch (NumberFormatException e) {
                        log.error("WRONG INDEX FOR ARRAY IN PATH: " + path);
                        e.printStackTrace();
                    }
                } else {
                    // Reached when an earlier step found neither a map nor a list, for example
                    // after a missing key; the walk continues but cannot recover.
                    log.info("FAILED TO GET OBJECT PATH: " + path);
                }
            }
        }


        log.debug("final value: " + returnValue);
        return returnValue;

    }

    // region Array of Dictionary
    public ArrayList<Map<String, Object>> getElementsForKey(String path) {
        // Returns the list of maps found at the path in mMainMap, or null.
        return getElementsForKey(mMainMap, path);
    }

    /**
     * Same walk as getValueForKey, but the last value must be an ArrayList. The element type is
     * not checked: the list is cast unchanged, and callers get the live list held in the tree.
     */
    public ArrayList<Map<String, Object>> getElementsForKey(Map<String, Object> rootNode, String path) {
        log.debug("getElementsForKey: " + path);
        String[] split = path.split("\\.");
        Object currentNode = rootNode;
        ArrayList<Map<String, Object>> returnValue = null;
        int splitLenght = split.length;
        for (int i = 0; i < splitLenght; ++i) {
            // Check for final key
            if (i == splitLenght - 1) {
                if (currentNode instanceof Map<?, ?>) {
                    log.info("MAP INSTANCE for key: (" + split[i] + ") ");
                    Object object = fetchObject((Map<String, Object>) currentNode, split[i]);
                    // Gson turns JSON arrays into ArrayList, so any array at the path passes this
                    // check, whatever its elements are.
                    if (object instanceof ArrayList) {
                        returnValue = ((ArrayList<Map<String, Object>>) object);
                    } else {
                        log.info("FAILED TO GET PATH: " + path);
                    }
                } else {
                    log.info("FAILED TO GET PATH: " + path);
                }
            } else {
                if (currentNode instanceof Map<?, ?>) {
                    log.info("MAP INSTANCE for key: (" + split[i] + ") ");
                    currentNode = fetchObject((Map<String, Object>) currentNode, split[i]);
                } else if (currentNode instanceof ArrayList<?>) {
                    log.info("ARRAYLIST INSTANCE  for key: (" + split[i] + ") ");
                    try {
                        int arrayIndex = Integer.parseInt(split[i]);
                        currentNode = ((ArrayList<?>) currentNode).get(arrayIndex);
                    } catch (NumberFormatException e) {
                        log.error("WRONG INDEX FOR ARRAY IN PATH: " + path);
                        e.printStackTrace();
                    }
                } else {
                    log.info("FAILED TO GET PATH: " + path);
                }
            }
        }

        return returnValue;
    }
    // endregion

    public ArrayList<Object> getArrayForKey(String path) {
        // Unlike the other walkers there is no overload taking a root node: this one always starts
        // at mMainMap and returns the raw list, or null.
        log.debug("getArrayForKey: " + path);
        String[] split = path.split("\\.");
        Object currentNode = mMainMap;
        ArrayList<Object> returnValue = null;
        int splitLength = split.length;
        for (int i = 0; i < splitLength; ++i) {
            // Check for final key
            if (i == splitLength - 1) {
                if (currentNode instanceof Map<?, ?>) {
                    log.info("MAP INSTANCE for key: (" + split[i] + ") ");
                    Object object = fetchObject((Map<String, Object>) currentNode, split[i]);
                    if (object instanceof ArrayList) {
                        returnValue = ((ArrayList<Object>) object);
                    } else {
                        log.info("FAILED TO GET PATH: " + path);
                    }
                } else {
                    log.info("FAILED TO GET PATH: " + path);
                }
            } else {
                if (currentNode instanceof Map<?, ?>) {
                    log.info("MAP INSTANCE for key: (" + split[i] + ") ");
                    currentNode = fetchObject((Map<String, Object>) currentNode, split[i]);
                } else if (currentNode instanceof ArrayList<?>) {
                    log.info("ARRAYLIST INSTANCE for key: (" + split[i] + ") ");
                    try {
                        int arrayIndex = Integer.parseInt(split[i]);
                        currentNode = ((ArrayList<?>) currentNode).get(arrayIndex);
                    } catch (NumberFormatException e) {
                        log.error("WRONG INDEX FOR ARRAY IN PATH: " + path);
                        e.printStackTrace();
                    }
                } else {
                    log.info("FAILED TO GET PATH: " + path);
                }
            }
        }

        return returnValue;
    }

    public HashMap<String, Object> getMapForKey(String path) {
        return getMapForKey(mMainMap, path);
    }

    /**
     * Same walk, ending on a map. A HashMap is returned as is, so edits to it change the shared
     * tree; any other Map, such as the map type Gson uses for nested objects, is copied, so edits
     * to the copy are not seen by later lookups.
     */
    public HashMap<String, Object> getMapForKey(Map<String, Object> rootNode, String path) {
        log.debug("getArrayForKey: " + path);
        String[] split = path.split("\\.");
        Object currentNode = rootNode;
        HashMap<String, Object> returnValue = null;
        int splitLenght = split.length;
        for (int i = 0; i < splitLenght; ++i) {
            // Check for final key
            if (i == splitLenght - 1) {
                if (currentNode instanceof Map<?, ?>) {
                    log.info("MAP INSTANCE for key: (" + split[i] + ") ");
                    Object object = fetchObject((Map<String, Object>) currentNode, split[i]);
                    if (object instanceof Map) {
                        // The copy is shallow: nested maps and lists inside it are still the ones
                        // held by the configuration tree.
                        returnValue = object instanceof HashMap ? (HashMap<String, Object>) object
                                : new HashMap<>((Map<String, Object>) object);
                    } else {
                        log.info("FAILED TO GET PATH: " + path);
                    }
                } else {
                    log.info("FAILED TO GET PATH: " + path);
                }
            } else {
                if (currentNode instanceof Map<?, ?>) {
                    log.info("MAP INSTANCE for key: (" + split[i] + ") ");
                    currentNode = fetchObject((Map<String, Object>) currentNode, split[i]);
                } else if (currentNode instanceof ArrayList<?>) {
                    log.info("ARRAYLIST INSTANCE: for key: (" + split[i] + ") ");
                    try {
                        int arrayIndex = Integer.parseInt(split[i]);
                        currentNode = ((ArrayList<?>) currentNode).get(arrayIndex);
                    } catch (NumberFormatException e) {
                        log.error("WRONG INDEX FOR ARRAY IN PATH: " + path);
                        e.printStackTrace();
                    }
                } else {
                    log.info("FAILED TO GET PATH: " + path);
                }
            }
        }

        return returnValue;
    }

    /**
     * Resolves one key in one map using the suffix rules, in order: first key plus environment
     * suffix, then the bare key, then the key inside the sub-map named by the store suffix.
     * Example with DEV and PLAYSTORE: for "url" it tries "url_DEV", then "url", then the
     * "_PLAYSTORE" map's "url".
     */
    private Object fetchObject(Map<String, Object> node, String key) {
        // An environment-specific entry wins over the plain one, so one file can hold values for
        // several environments side by side.
        Object object = node.get(key + getEnviroment().getSuffix());
        if (object == null) {
            object = node.get(key);
        }

        // The store-suffixed entry is cast to a map, so it must be a JSON object in the
        // configuration.
        if (object == null) {
            object = node.get(getStore().getSuffix());
            if (object != null) {
                object = ((Map<String, Object>) object).get(key);
            }
        }
        return object;
    }

    /******************************************
     *
     * GLOBAL
     * - GLOBAL KEY
     */

    public String getAppId() {
        // These getters call stringValue on the lookup result directly, so the key must exist and
        // be a string; the getStringForKey variants further down are the ones that fall back to a
        // default.
        return getValueForKey(GLOBAL_KEY + ".appId").stringValue();
    }

    public String getMainMagazineId() {
        return getValueForKey(GLOBAL_KEY + ".mainMagazineId").stringValue();
    }

    /******************************************
     *
     * CONTENTS
     * - GLOBAL KEY
     * - CONTENTS KEY
     */

    public String getContentsWS() {
        return getValueForKey(CONTENTS_KEY + ".url").stringValue();
    }

    public String getCatalogPlatform() {
        return getValueForKey(CONTENTS_KEY + ".platform").stringValue();
    }

    public boolean areCipheredContents() {
        // Optional flags go through getBooleanForKey, so an absent key simply means false.
        return getBooleanForKey(CONTENTS_KEY + ".enableCipheredContents", false);
    }

    public boolean isUserSpaceEnabled() {
        return getBooleanForKey(CONTENTS_KEY + ".enableUserSpace", false);
    }

    public boolean isExtraPageDownloadEnabled() {
        return getBooleanForKey(CONTENTS_KEY + ".enableExtraPageDownload", false);
    }

    /******************************************
     *
     * PURCHASES
     * - GLOBAL KEY
     * - PURCHASES KEY
     */
    public String getPurchasesURL() {
        return getValueForKey(PURCHASES_KEY + ".url").stringValue();
    }

    public boolean isPurchasingEnabled() {
        return getBooleanForKey(PURCHASES_KEY + ".enabled", false);
    }

    public boolean isSubscriptionEnabled() {
        return getBooleanForKey(PURCHASES_KEY + ".enableSubscriptions", false);
    }

    public String getSamsungGroupId(){
        // Returns null when the key is missing, since that is the supplied default.
        return getStringForKey(PURCHASES_KEY + ".samsungGroupId", null);
    }

    public boolean getSamsungSandboxEnabled(){
        return getBooleanForKey(PURCHASES_KEY + ".sandboxEnabled", false);
    }

    /******************************************
     *
     * CRASH REPORTER
     * - GLOBAL KEY
     * - CRASH REPORTER KEY
     */
    public boolean isCrashReporterEnabled() {
        return getBooleanForKey("crashReporter.enabled", false);
    }

    /******************************************
     *
     * GOOGLE CLOUD MESSAGING
     * - GLOBAL KEY
     * - GOOGLE CLOUD MESSAGING KEY
     */

    public String getGoogleCloudMessagingWS() {
        return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".url").stringValue();
    }

    public String getGoogleCloudMessagingSenderId() {
        return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".senderId").stringValue();
    }

    public boolean isGoogleCloudMessagingEnabled() {
        // Unlike the defaulted flags, these enabled checks read the element directly, so the key
        // has to be present in the configuration.
        return getValueForKey(GOOGLE_CLOUD_MESSAGING_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * EXTRAS
     * - GLOBAL KEY
     * - EXTRAS KEY
     */

    public boolean areExtrasEnabled() {
        // Extras default to enabled: unlike most flags here, a missing key gives true.
        boolean enabled = getBooleanForKey(EXTRAS_KEY + ".enabled", true);
        log.info("Extras ENABLED : " + enabled);

        return enabled;
    }

    /******************************************
     *
     * BINDER
     * - GLOBAL KEY
     * - BINDER KEY
     */

    public boolean isBinderEnabled() {
        return getValueForKey(BINDER_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * MOSAIC
     * - GLOBAL KEY
     * - MOSAIC KEY
     */

    public boolean isMosaicEnabled() {
        return getValueForKey(MOSAIC_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * INDEX
     * - GLOBAL KEY
     * - INDEX KEY
     */

    public boolean isIndexEnabled() {
        return getValueForKey(INDEX_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * SLIDER
     * - GLOBAL KEY
     * - SLIDER KEY
     */

    public boolean isSliderEnabled() {
        return getValueForKey(SLIDER_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * SEARCH
     * - GLOBAL KEY
     * - SEARCH KEY
     */

    public boolean isSearchEnabled() {
        return getValueForKey(SEARCH_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * RICH TEXT
     * - GLOBAL KEY
     * - RICH TEXT KEY
     */

    public boolean isRichTextEnabled() {
        return getValueForKey(RICHTEXT_KEY + ".enabled").boolValue();
    }

    public String getTtsPackageNameLanguagePack() {
        // The fallback is a prefix string, returned whenever richText has no string entry for this
        // key.
        return getStringForKey(RICHTEXT_KEY + ".ttsPackageNameLanguagePack", "viewerplus.com.langpack.");
    }

    /******************************************
     *
     * NOTES
     * - GLOBAL KEY
     * - NOTES KEY
     */

    public boolean isNotesEnabled() {
        return getValueForKey(NOTES_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * MARKER
     * - GLOBAL KEY
     * - MARKER KEY
     */

    public boolean isMarkerEnabled() {
        return getValueForKey(MARKER_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * PEN
     * - GLOBAL KEY
     * - PEN KEY
     */

    public boolean isPenEnabled() {
        return getValueForKey(PEN_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * PREVIEW
     * - GLOBAL KEY
     * - PREVIEW KEY
     */

    public boolean isPreviewEnabled() {
        return getValueForKey(PREVIEW_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * SUMMARY
     * - GLOBAL KEY
     * - SUMMARY KEY
     */

    public boolean isSummaryEnabled() {
        return getValueForKey(SUMMARY_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * LOGIN
     * - GLOBAL KEY
     * - LOGIN KEY
     */

    public boolean isLoginEnabled() {
        return getValueForKey(LOGIN_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * SHARING
     * - GLOBAL KEY
     * - SHARING KEY
     */

    public boolean isSharingEnabled() {
        return getValueForKey(SHARING_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * HELP
     * - GLOBAL KEY
     * - HELP KEY
     */

    public boolean isHelpEnabled() {
        return getValueForKey(HELP_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * BOOKMARK
     * - GLOBAL KEY
     * - BOOKMARK KEY
     */

    public boolean isBookmarkEnabled() {
        return getValueForKey(BOOKMARK_KEY + ".enabled").boolValue();
    }

    /******************************************
     *
     * CONTACTS
     * - GLOBAL KEY
     * - CONTACTS KEY
     */

    public String getMarketingWebSite() {
        return getValueForKey("contacts.marketingURL").stringValue();
    }

    public String getSupportMail() {
        return getValueForKey("contacts.supportMail").stringValue();
    }

    /******************************************
     *
     * Faq
     * - GLOBAL KEY
     * - FAQ KEY
     */

    public String getFaqURL() {
        return getValueForKey("faq.url").stringValue();
    }

    /******************************************
     *
     * Privacy
     * - GLOBAL KEY
     * - PRIVACY KEY
     */

    public String getPrivacyURL() {
        return getValueForKey("privacy.url").stringValue();
    }

    /******************************************
     *
     * Preview
     * - GLOBAL KEY
     */

    public String getPreviewMagazineId() {
        // May return null, because null is the default when no preview magazine id is configured.
        return getStringForKey(PREVIEW_KEY + ".magazineId", null);
    }

    /******************************************
     *
     * User Management
     * - GLOBAL KEY
     */
    public String getUserManagementBaseUrl() {
        return getValueForKey("userManagement.baseURL").stringValue();
    }

    /******************************************
     *
     * Contents Localization
     * - GLOBAL KEY
     */
    public boolean isContentsLocalizationEnabled() {
        return getBooleanForKey("contentsLocalization.enabled", false);
    }

    public String getContentsLocalizationDefault() {
        // Falls back to the literal "default" when no default language is configured.
        return getStringForKey("contentsLocalization.defaultLanguage", "default");
    }

    /******************************************
     *
     * Advertising
     * - GLOBAL KEY
     */
    public boolean isAdvertisingEnabled() {
        return getBooleanForKey("banner.enabled", false);
    }

    public boolean isPreviewAlwaysEnabled() {
        return getBooleanForKey(PREVIEW_KEY + ".alwaysEnabled", false);
    }

    public boolean isNewsstandBlurEffectEnabled() {
        return getBooleanForKey(NEWSSTAND_KEY + ".blurEffect", false);
    }

    public boolean isKioskBlurEffectEnabled() {
        return getBooleanForKey(KIOSK_KEY + ".blurEffect", false);
    }

    public boolean getMultiServerSupport() {
        return getBooleanForKey(CONTENTS_KEY + ".multiServer", false);
    }

    public boolean displayOnlyAuthorizedIssues() {
        return getBooleanForKey(CONTENTS_KEY + ".displayOnlyAuthorizedIssues", false);
    }

    public boolean supportLoggingEnabled() {
        return getBooleanForKey(GLOBAL_KEY + ".supportLogging", false);
    }

    /**
     * Null until the first install or parse succeeds; after a failed install from assets it is an
     * empty instance.
     */
    public VPPanelConfiguration getPanelConfiguration() {
        return mPanelConfiguration;
    }

    public boolean isFeedbackUpdateIssueEnabled() {
        return getBooleanForKey(FEEDBACK_UPDATE_KEY + ".enabled", false);
    }

    /**
     * The suffix is used by fetchObject to pick a store-specific sub-map. The web-service string
     * and display name are exposed through the getters for other callers.
     */
    public static enum Store {

        PLAYSTORE("_PLAYSTORE", "play", "Google Play"),
        AMAZON("_AMAZON", "amazon", "Amazon"),
        SAMSUNG("_SAMSUNG", "samsung", "Samsung"),
        KOBO("_KOBO", "play", "Google Play"),
        NONE("", "unknown", "");

        private final String mSuffix;
        private final String mWSStoreString;
        private final String mName;

        /**
         * Each constant carries three strings: a lookup suffix, a web-service identifier and a
         * display name.
         */
        private Store(String suffix, String wsStoreString, String name) {
            mSuffix = suffix;
            mWSStoreString = wsStoreString;
            mName = name;
        }

        public String getSuffix() {
            return mSuffix;
        }

        public String getWSStoreString() {
            return mWSStoreString;
        }

        public String getName() {
            return mName;
        }

        /**
         * Reverse lookup by suffix rather than by name; returns null for null text or when no
         * constant's suffix equals it.
         */
        public static Store getEnumFromSuffix(String text) {
            if (text != null) {
                for (Store store : values()) {
                    if (text.equals(store.getSuffix())) {
                        return store;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Chosen from the manifest in fetchSettingsFromManifest. The suffix is appended to keys in
     * fetchObject so environment-specific values take priority.
     */
    public static enum Enviroment {

        PRO("_PRO"),
        DEV("_DEV"),
        TEST("_TEST"),
        DEFAULT("");

        private final String suffix;

        private Enviroment(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }

        /**
         * Returns the first constant whose suffix equals text, or null when text is null or
         * nothing matches; for example "_TEST" gives TEST.
         */
        public static Enviroment getEnumFromSuffix(String text) {
            if (text != null) {
                for (Enviroment enviroment : values()) {
                    if (text.equals(enviroment.getSuffix())) {
                        return enviroment;
                    }
                }
            }
            return null;
        }
    }

}
