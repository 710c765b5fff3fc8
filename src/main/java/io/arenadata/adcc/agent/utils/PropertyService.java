/*
 * Holds one static Properties object shared by every caller. init loads agent.properties from the
 * classpath as defaults, then overlays at most one external file, and the getters read from the
 * result. The external file comes from the first source that loads, in the order -Dconfig
 * argument, ADCC_AGENT_HOME, then PWD. Each load adds to the same object, so a file overrides only
 * the keys it contains. Calling any getter before init throws IllegalStateException.
 */
package io.arenadata.adcc.agent.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyService {

    private static final Logger logger = LoggerFactory.getLogger(PropertyService.class);

    private static final String PROPERTY_IS_NULL_ERROR = "PropertyService not initialized";
    public static final String AGENT_PROPERTIES = "agent.properties";

    private static Properties properties;

    private PropertyService() {
    }

    /**
     * Initializing propertyService. Load property file
     */
    public static void init(String... args) {

        InputStream resource = PropertyService.class.getClassLoader().getResourceAsStream(AGENT_PROPERTIES);

        // The bundled file is required; without it init stops before any external file is tried.
        if (resource == null) {throw new IllegalArgumentException("file not found! " + AGENT_PROPERTIES);}

        properties = new Properties();

        // A read error here is only printed, which leaves an empty or partial default set for the
        // external file to overlay.
        try (resource) {properties.load(resource);}
        catch (IOException e) {e.printStackTrace();}

        // read env. variables
        String adccAgentHome = System.getenv("ADCC_AGENT_HOME");
        String pwd = System.getenv("PWD");

        Boolean configPropertiesLoadFlag = false;

        int number_of_args = args.length;

        // Only the first argument is examined; an unreadable -Dconfig file is logged, and init
        // falls through to the environment-variable sources.
        if (number_of_args > 0) {
            try {
                configPropertiesLoadFlag = getPropertiesFromDconfigFile(args[0]);
                if (configPropertiesLoadFlag)
                    logger.info("Properties from -Dconfig option file are used");
            } catch (IOException e) {
                logger.info("Cannot read -Dconfig file: {}", e.getMessage());
            }
        }

        if (number_of_args > 1) {
            logger.info("This version of the Adcc Agent supports only one command line argument");
        }

        if (!configPropertiesLoadFlag)
            configPropertiesLoadFlag = getPropertiesFromEnvFile("ADCC_AGENT_HOME", adccAgentHome);

        if (!configPropertiesLoadFlag)
            configPropertiesLoadFlag = getPropertiesFromEnvFile("PWD", pwd);

        if (!configPropertiesLoadFlag)
            logger.info("Default properties are used");

        // Runs after all loading, so any key whose final value is empty, for example dumpFormat=
        // in the external file, fails init with every such key listed.
        List<String> undefinedProperties = properties.keySet()
                .stream()
                .map(Object::toString)
                .filter(key -> properties.getProperty(key).isEmpty())
                .collect(Collectors.toList());

        if (!undefinedProperties.isEmpty())
            throw new IllegalArgumentException(String.format("The following properties are undefined: [%s]",
                    String.join(", ", undefinedProperties)));
    }

    public static String getProperty(String propertyName) {

        if (properties != null)
            return properties.getProperty(propertyName);
        else {
            logger.error(PROPERTY_IS_NULL_ERROR);
            throw new IllegalStateException(PROPERTY_IS_NULL_ERROR);
        }
    }

    public static Optional<String> getOptionalProperty(String propertyName){
        return Optional.ofNullable(getProperty(propertyName));
    }

    /**
     * The default applies only when the key is absent; a value that is present but not numeric
     * makes parseInt throw NumberFormatException.
     */
    public static int getProperty(String propertyName, int defaultValue) {
        return getOptionalProperty(propertyName).map(Integer::parseInt).orElse(defaultValue);
    }

    public static float getProperty(String propertyName, float defaultValue) {
        return getOptionalProperty(propertyName).map(Float::parseFloat).orElse(defaultValue);
    }

    /**
     * Never throws on bad text: any value other than true, ignoring case, parses to false.
     */
    public static boolean getProperty(String propertyName, boolean defaultValue) {
        return getOptionalProperty(propertyName).map(Boolean::parseBoolean).orElse(defaultValue);
    }

    public static String getProperty(String propertyName, String defaultValue) {
        return getOptionalProperty(propertyName).orElse(defaultValue);
    }

    private static Boolean getPropertiesFromDconfigFile(String arg) throws IOException {

        Boolean configFlag =  false;

        // For -Dconfig=/etc/agent.properties the '=' sits at index 8, so the file name taken from
        // index 9 is /etc/agent.properties.
        if (arg.startsWith("-Dconfig=")) {
                    int idx = arg.indexOf('=');
                    if (idx < 8) {
                        logger.warn("Wrong !!!");
                    }
                    else {
                        String configurationFileName = arg.substring(idx+1);
                        if (configurationFileName.isEmpty()) {
                            logger.info("<path_to_config> is Empty");
                            logger.info("Use option: -Dconfig=<path_to_config>");
                        } else {
                            configFlag = getPropertiesFromFile(configurationFileName);
                        }
                    }
                }
                else {
                    // Any other argument form is rejected with a usage hint and returns false, so
                    // init moves on to the environment sources.
                    logger.info("Wrong option: {}", arg);
                    logger.info("Use option: -Dconfig=<path_to_config>");
                }
        return configFlag;
    }

    private static Boolean getPropertiesFromFile(String fileName) throws IOException {

        final File file = new File(fileName);
        // Either loads the file and returns true or throws; a missing or unreadable file reaches
        // the caller as an IOException.
        try(FileReader fileReader = new FileReader(file)){
            properties.load(fileReader);
        }
        return true;
    }

    private static Boolean getPropertiesFromEnvFile(String envName, String envValue) {

        boolean configFlag = false;

        if (envValue != null) {
            logger.info("The {} environment variable is {}", envName, envValue);

            // A trailing slash is added, so /opt/agent becomes /opt/agent/agent.properties.
            if (!envValue.endsWith("/"))
                    envValue += "/";
            try {
                configFlag = getPropertiesFromFile(envValue + AGENT_PROPERTIES);
                if (configFlag)
                    logger.info("Properties from {}{} file are used", envValue, AGENT_PROPERTIES);
            } catch (IOException e) {
                // Read failures are logged and reported as false, so init can try the next source.
                logger.error("Cannot read {} properties file: {}", envName, e.getMessage());
            }
        }
        else
            logger.info("The {} environment variable is not set", envName);

        return configFlag;
    }
}
