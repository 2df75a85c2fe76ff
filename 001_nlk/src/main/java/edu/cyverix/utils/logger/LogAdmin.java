package edu.cyverix.utils.logger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

 /**
  * Singleton that configures java.util.logging from a Properties set. It routes messages from the
  * static print methods to every managed logger and replaces System.out and System.err with
  * logging streams.
  */
 public class LogAdmin {
	 /** The instance of the static object*/
	    private static LogAdmin _logAdmin = null;

	    public static final int DEBUG			= -1;
	    public static final int CONFIG			= 0;
	    public static final int INFO			= 1;
	    public static final int CONNECTION		= 2;
	    public static final int WARNING			= 3;
	    public static final int CRITICAL 		= 4;


	    /**
	     * The LOGGER_ENABLED_KEY value is the key for the configuration properties. Value associated
	     * with this key must be yes or true to enable the logger.
	     */
	    private static final String LOGGER_ENABLED_KEY 		= "logger.enabled";

	    /** The LOGGER_FILE_PATH_KEY value is the key for the configuration properties. */
	    private static final String LOGGER_FILE_PATH_KEY	= "logger.file.path";

	    /** The LOGGER_FILE_PREFIX_KEY value is the key for the configuration properties. */
	    private static final String LOGGER_FILE_PREFIX_KEY	= "logger.file.prefix";

	    /** The LOGGER_FILE_SIZE_KEY value is the key for the configuration properties. */
	    private static final String LOGGER_FILE_SIZE_KEY	= "logger.file.size";

	    /** The LOGGER_FILE_NUMBER_KEY is the key for the configuration properties. */
	    private static final String LOGGER_FILE_NUMBER_KEY	= "logger.file.number";

	    /** The FILE_LOGGER value is the name of the logger */
	    private static final String FILE_LOGGER		= "fileLogger";

	    /** The FILE_LOGGER_HANDLER value is the name of the default class handler */
	    private static final String FILE_LOGGER_HANDLER	= "java.util.logging.FileHandler";

	    /** The FILE_LOGGER_LEVEL value is the default level for the logger */
	    private static final String FILE_LOGGER_LEVEL		= "ALL";

	    /** The FILE_LOGGER_FORMATTER value is the name of the default class formatter */
	    private static final String FILE_LOGGER_FORMATTER	= "edu.cyverix.utils.logger.SystemConsoleFormater";

	    /** String Buffer used to set the message that will be logged. */
	    StringBuffer _logMessage;

	    /**
	     * The private constructor is used to do the configuration of the
	     * log manager each time it is neeeded.
	     */
	    private LogAdmin() throws InitializationException
	    {
	        // With empty properties isEnabled is false, so nothing is configured.
	        this(new Properties());
	    }

	    private LogAdmin(Properties props) throws InitializationException
	    {
	        try	{
	            _manager	= LogManager.getLogManager();	//read the manager instance
	            _props		= props;						//uses the properties object to configure the manger

	            if(isEnabled()) {
	                System.out.println("Starting logger.");

	                //use the default configuration
	                configure();

	                //create the loggers
	                _loggers	= new String[0];
	                // createLoggers must run first. The following steps walk _loggers, and the
	                // formatter and filter steps read the handlers that addHandlers attaches.
	                createLoggers();

	                //uses the configuration to add handlers to loggers
	                addHandlers();

	                //uses the configuration to set the logging level for each logger
	                setLoggersLevel();

	                //uses the configuration file to set formatters for each handler
	                //objects
	                setHandlersFormatter();

	                //add the filters
	                addFilters();

	                //set the default system.out and system.err
	                System.setOut(new LogPrintStream(System.out));
	                // Standard error is wrapped last, once the handlers exist, and tagged SEVERE.
	                // "Starting logger." above still reaches the original console.
	                LogPrintStream loggerErr	= new LogPrintStream(System.err);
	                loggerErr.setLevel	(Level.SEVERE);
	                System.setErr(loggerErr);

	            } else {
	                System.out.println("Logger is not enabled.");
	            }
	        } catch (Throwable e) {
	            // Any failure, unchecked ones included, reaches the caller as
	            // InitializationException. Because the constructor does not complete, the factory
	            // methods leave _logAdmin null.
	            throw new InitializationException(e.getMessage(), e);
	        }
	    }

	    private void createLoggers()
	    {
	        //set the default values for the loggers
	        Enumeration loggers = _manager.getLoggerNames();
	        // Switches off every logger already registered, root included, so only the loggers
	        // configured below emit anything.
	        while(loggers.hasMoreElements()) {
	            String name = (String) loggers.nextElement();
	            Logger logger = _manager.getLogger(name);
	            logger.setLevel(Level.OFF);
	        }

	        String loggersTxt = _props.getProperty("loggers");

	        if(loggersTxt != null && loggersTxt.length() > 0) {
	            _loggers = loggersTxt.split(",");

	            for(int i=0; i < _loggers.length; i++) {
	                //each logger uses its own handlers instead of the parent's
	                Logger logger = Logger.getLogger(_loggers[i]);
	                // Stops records from also reaching the parent's handlers, such as a console
	                // handler on the root, which would write each message twice.
	                logger.setUseParentHandlers	(false);
	                _manager.addLogger			(logger);
	                _loggerRefs.add(logger);
	            }
	        }
	    }

	    private void addHandlers()
	                        throws	NoHandlerException
	                        ,		ClassNotFoundException
	                        ,		ParamsException
	                        ,		NoSuchMethodException
	                        ,		InvocationTargetException
	    {
	        // InstantiationException and IllegalAccessException are only printed. The loop stops
	        // there, and startup goes on with the handlers added so far.
	        try	{
	        //for each logger add the handlers named in the configuration
	        for(int i = 0; i < _loggers.length; i++) {
	            Logger logger = _manager.getLogger(_loggers[i]);

	            //get the handlers
	            String handlersTxt = _props.getProperty(_loggers[i]+".handlers");

	            // A logger listed without a ".handlers" key stops startup with NoHandlerException.
	            if(handlersTxt != null) {

	                Object newHandler 		= null;
	                String[] handlersCls	= handlersTxt.split(",");
	                Class handlerObject		= null;

	                // Class names are split on commas without trimming, so a space beside a comma
	                // makes Class.forName fail. Every handler is opened to ALL, so the logger
	                // level alone decides what passes.
	                for(int j=0; j < handlersCls.length; j++)
	                {
	                    //load the handler class from its name
	                    handlerObject = Class.forName(handlersCls[j]);

	                    //look for its parameters
	                    String paramsTxt = _props.getProperty(handlersCls[j] + ".params");

	                    //if there are parameters pass them to the handler constructor
	                    if(paramsTxt != null){
	                        newHandler	= getInstanceWithParams(handlerObject, paramsTxt);
	                    } else  {
	                        newHandler	= handlerObject.newInstance();
	                    }

	                    //sets the level for the handler
	                    ((Handler)newHandler).setLevel(Level.ALL);
	                    logger.addHandler((Handler)newHandler);

	                }
	            }
	            else	{
	                throw new NoHandlerException("No handlers found for logger "+_loggers[i]);
	            }
	        }
	    	}
	    	catch(InstantiationException e){ e.printStackTrace();}
	    	catch(IllegalAccessException e){ e.printStackTrace();}
	    }

	    private void addFilters()
	    					throws ClassNotFoundException
	    					,	ParamsException
	    					,	NoSuchMethodException
	    					,	InvocationTargetException
	    {
        try
        {
	        for(int i = 0; i < _loggers.length; i++) {
	            Logger	logger	= _manager.getLogger(_loggers[i]);
	            Handler	handler	= null;
	            Handler	handlers[] = logger.getHandlers();


	            for(int j = 0; j < handlers.length; j++)
	            {
	                handler = handlers[j];
	                // Filters are looked up by handler class name. Every handler of one class, on
	                // any logger, gets its own instance of the same filter class.
	                String filter = _props.getProperty(handler.getClass().getName() + ".filter");
	                if(filter != null) {
	                    Class		filterObject	= null;
	                    Filter		newFilter		= null;
	                    //load the filter class from its name
	                    filterObject = Class.forName(filter);

	                    //look for its parameters
	                    String paramsTxt = _props.getProperty(filter + ".params");

	                    //if there are parameters pass them to the filter constructor
	                    if(paramsTxt != null){
	                        newFilter = (Filter)getInstanceWithParams(filterObject, paramsTxt);
	                    }
	                    else
	                    {
	                        newFilter = (Filter)filterObject.newInstance();
	                    }

	                    handler.setFilter(newFilter);

	                }
	            }
	        }
        }
        catch(InstantiationException e){ e.printStackTrace();}
        catch(IllegalAccessException e){ e.printStackTrace();}

    }

	private Object getInstanceWithParams(Class target, String paramsTxt)
										throws ParamsException
										,	ClassNotFoundException
										,	InstantiationException
										,	IllegalAccessException
										,	NoSuchMethodException
										,	IllegalArgumentException
										,	InvocationTargetException
	{
		//break up the params text to take each param
		String[] paramsArr = paramsTxt.split(",");
		// pClass and pObjects keep the order of the entries. getConstructor needs a public
		// constructor whose parameter types match that order exactly, with Integer.TYPE for the
		// primitive int.
		Class[]  pClass    = new Class[paramsArr.length];//array for parameters constructor
		Object[] pObjects  = new Object[paramsArr.length];//array for parameters objects

		String newValue	= null;
		for(int k = 0; k < paramsArr.length; k++)
		{
			// Each comma-separated entry must be exactly a type word and a value joined by one
			// space, so values can hold neither spaces nor commas.
			String[] elements = paramsArr[k].split(" ");
			if(elements.length == 2){
				String type		= elements[0];

				// "String" and "int" match case-sensitively; "pattern" matches in any case.
				if(type.equals("String")){
	                pClass[k] = Class.forName("java.lang.String");
	                pObjects[k] = elements[1];

				}//if javalangString class
				else if(type.equals("int"))
				{
					pClass		[k] = Integer.TYPE;
					pObjects	[k] = new Integer(elements[1]);
				}//if javalangInt class
				else if(type.equalsIgnoreCase("pattern"))
				{
	                newValue			= elements[1];
					String newPattern	= new String();

					// Expands %h to user.home and %t to java.io.tmpdir, keeps %g for the handler's
					// generation number and drops any other letter after %. Each '/' becomes
					// File.separator. Example: "%h/logs/logfile%g.log" with user.home "/home/u"
					// gives "/home/u/logs/logfile%g.log".
					for(int x = 0; x < newValue.length(); x++){
						char ch = newValue.charAt(x);

						//if the char is a percentage looks for the others
						if(ch == '%'){
							x++;
							ch = Character.toLowerCase(newValue.charAt(x));
							if(ch == 'h'){
								//replaces the %h for the user.home
								newPattern += System.getProperty("user.home");
							}
							else if(ch == 't'){
								//replaces %t for the java.io.tmpdir
								newPattern += System.getProperty("java.io.tmpdir");
							}
							else if(ch == 'g'){
								//append the %g for the agument is needed
								newPattern += "%g";
							}
						}
						else if(ch == ('/') ){
							newPattern += File.separator;
						}
						else{
							newPattern += ch;
						}
					}//for the pattern

				//if it's the last substring then it's the file name so
				//must check for directory in order to create it automatically
				//if it does not exist
					int index			= newPattern.lastIndexOf(File.separator);
					// Creates the directory part, here "/home/u/logs", so the handler can open its
					// file there.
					String fileDir		= newPattern.substring(0, index);
					(new File(fileDir)).mkdirs();
					pClass[k]			= Class.forName("java.lang.String");
					pObjects[k]			= newPattern;

				}//target %h %t %g
				else
				{
					throw 	new ParamsException
							(
								"Error in config file, ONLY pattern, int , and String supported"
							);
				}
			}//if params length equals 2
			else{
				//the parameters should be separated by white spaces in order to be divided
				//using this character if they miss stopes the execution and throws exception
				throw	new ParamsException
						(
							  "The param "
							+ paramsArr[k]
							+ " for "
							+ target.getName()
							+ " could not be parsed"
						);
			}

		}//for parameters
		Constructor con		= target.getConstructor(pClass);
		return con.newInstance(pObjects);
	}

    private void setLoggersLevel() throws NoLevelException
    {
        Logger				logger			= null;
        String				levelTxt		= null;


        //for each logger set the level found in the configuration
        try{
        for(int i = 0; i < _loggers.length; i++) {
            logger = _manager.getLogger(_loggers[i]);
            //gets the logger definition of the logger
            levelTxt = _props.getProperty(_loggers[i]+".level");

            // No ".level" key means ALL. Names not listed here, FINEST among them, raise
            // NoLevelException.
            if(levelTxt == null){
                logger.setLevel(Level.ALL);
            } else {
                if(levelTxt.equalsIgnoreCase("ALL")) {
                    logger.setLevel(Level.ALL);
                }
                else if(levelTxt.equalsIgnoreCase("OFF")) {
                    logger.setLevel(Level.OFF);
                }
                else if(levelTxt.equalsIgnoreCase("CONFIG")){
                    logger.setLevel(Level.CONFIG);;
                }
                else if(levelTxt.equalsIgnoreCase("FINE")){
                    logger.setLevel(Level.FINE);
                }
                else if(levelTxt.equalsIgnoreCase("FINER")){
                    logger.setLevel(Level.FINER);
                }
                else if(levelTxt.equalsIgnoreCase("INFO")){
                    logger.setLevel(Level.INFO);
                }
                else if(levelTxt.equalsIgnoreCase("SEVERE")){
                	logger.setLevel(Level.SEVERE);
                }
                else if(levelTxt.equalsIgnoreCase("WARNING")){
                	logger.setLevel(Level.WARNING);
                }
                else {
                	throw(
                			new NoLevelException("Level: "+levelTxt+" Not valid for: "+logger.getName())
                	);
                }
            }
        }
        }
        catch(Exception e)
        {	e.printStackTrace();
            // This catch also takes the NoLevelException thrown above and replaces its message.
            throw(new NoLevelException("No level was set for the logger: "+logger.getName()));
        }

    }

    private void setHandlersFormatter() throws NoFormatterException
    {
        Handler		handler		= null;
        Formatter	formatter	= null;
        Class		formatterCls= null;
        String		className	= null;

        try
        {
            for(int i = 0; i < _loggers.length; i++) {

                //get the handlers of this logger
                Logger		logger		= _manager.getLogger(_loggers[i]);
                Handler[]	handlers	= logger.getHandlers();

                //set the formatter for each handler
                for(int j=0; j < handlers.length; j++)
                {
                    handler				= handlers[j];

                    //take the handler className and use it to look for
                    //its respective formatter
                    className = _props.getProperty(handler.getClass().getName() + ".formatter");

                    // Without a formatter key, the handler keeps the formatter it was built with.
                    if(className == null){
                        System.out.println("!! WARNING no formatter found for handler: "+ handler.getClass().getName() + " usgin default");
                    }
                    else
                    {
                        formatterCls = Class.forName(className);
                        formatter = (Formatter)formatterCls.newInstance();
                        handler.setFormatter(formatter);
                    }
                }
            }
        }
        catch(Exception e)
        {	e.printStackTrace();
            // handler is the last one reached, or null if the failure came before any.
            throw(new NoFormatterException("No formatter could be set for: "+ handler));
        }

    }

    public void addHandler(String loggerName, Handler handler)
    									throws NoLoggerException
    {
    	Logger 		logger 		= _manager.getLogger(loggerName);
    	// getLogger returns null for names never registered with this LogManager.
    	if(logger == null){
    		throw
    			( new NoLoggerException("The logger "+loggerName+"has not been found in the loggManager"));
    	}

    	//before adding the handler look if the same handler is already attached
    	//and if it is remove it
        Handler handlers[] = logger.getHandlers();
    	for(int i = 0; i < handlers.length; i++)
    	{
    		// The first handler equal to the given one is removed before adding, so re-adding the
    		// same handler leaves one copy.
    		if(handlers[i].equals(handler)){
    			logger.removeHandler(handlers[i]);
    			System.out.println("LogAdmin:addHandler:: removed.");
    			break;
    		}
    	}
        logger.addHandler(handler);
        System.out.println("LogAdmin:addHandler:: added.");
    }

    public void removeHandler(String loggerName, Handler handler)
    									throws NoLoggerException
    {
		Logger 		logger 		= _manager.getLogger(loggerName);
		if(logger == null){
			throw
				( new NoLoggerException("The logger "+loggerName+"has not been found in the loggManager"));
		}

		//look for the same handler among the attached ones
		//and if it exists remove it
        Handler handlers[] = logger.getHandlers();
		for(int i = 0; i < handlers.length; i++)
		{
			if(handlers[i].equals(handler)){
				logger.removeHandler(handlers[i]);
				System.out.println("LogAdmin:removeHandler:: removed.");
				break;
			}
		}
    }


    public String[] getLoggers() {
	    // Returns the internal array itself; print iterates it directly.
	    return _loggers;
    }

    public void addLogger(String loggerName) {
	    // Refuses any name already known to the LogManager, not only the names in _loggers.
	    if(_manager.getLogger(loggerName) != null){
	    	throw 	(new InvalidParameterException(
	    						"Logger: \'"+loggerName+"\' already exist can not add it twice")
	    			);
	    }

	    //create the new logger
	    Logger logger	= Logger.getLogger	(loggerName);
        logger.setUseParentHandlers			(false);
        _manager.addLogger					(logger);
        _loggerRefs.add(logger);

        // The new logger has no handlers and keeps its inherited level. It is appended to
        // _loggers, so print and writeException send to it too.
        String newLoggers[] = new String[_loggers.length+1];
        System.arraycopy(_loggers, 0, newLoggers, 0, _loggers.length);
        newLoggers[newLoggers.length-1]	= logger.getName();
        _loggers						= newLoggers;
    }

    public void setLoggerLevel(String loggerName, Level level)
    										throws NoLoggerException
    {
		Logger logger	= _manager.getLogger(loggerName);
		if(logger == null)
		{
			throw	(
					new NoLoggerException
							(
								"The logger: "+loggerName+" has not been found on the log manager"
							)
					);
		}

		logger.setLevel(level);
    }

    protected boolean isEnabled()
    {
        // Only the exact lowercase "true" or "yes" enables logging; a missing key means disabled.
        String property = _props.getProperty(LOGGER_ENABLED_KEY,"false");

        if(property.equals("true") || property.equals("yes")) {
            return true;
        }

        return false;
    }
    protected String getFilePrefix()
    {
		return _props.getProperty(LOGGER_FILE_PREFIX_KEY,  "logfile");
    }

    protected String getFilePath()
    {
    	return _props.getProperty (LOGGER_FILE_PATH_KEY,  "%h/logs");
    }

    protected int getFileSize()
    {
    	// Size limit in bytes per file, 1024*1024 = 1048576 by default. Unparsable text falls back
    	// to the default.
    	int def = 1024*1024;
    	String sizeText = _props.getProperty(LOGGER_FILE_SIZE_KEY, String.valueOf(def));
    	int size;

        try
        {
    		size = Integer.parseInt(sizeText);
        }
        catch(NumberFormatException e)
        {
        	size = def;
        	e.printStackTrace();
        }

        return size;
    }

    protected int getFileNumber()
    {
        int number;
        // Number of rotating files, 3 by default, with the same fallback.
        int def = 3;
        String numberText = _props.getProperty(LOGGER_FILE_NUMBER_KEY, String.valueOf(def));

        try
        {
    		number = Integer.parseInt(numberText);
        }
        catch(NumberFormatException e)
        {
    		number = def;
    		e.printStackTrace();
        }
        return number;
    }

    protected String getFileParams()
    {
        // Builds the FileHandler constructor arguments in the form getInstanceWithParams reads.
        // With the defaults, where the separator is "/", this gives "pattern
        // %h/logs/logfile%g.log,int 1048576,int 3": pattern, byte limit per file, file count.
        StringBuffer fileParams = new StringBuffer("pattern "); //$NON-NLS-1$

        // getFilePath deals with retrieval of File Location
        fileParams.append(getFilePath()).append(File.separator);

        // getFilePrefix deals with retrieval of Log File Prefix
        fileParams.append(getFilePrefix()).append("%g.log");//$NON-NLS-1$

        //get the limit of the files that are going to be created and the ammount
        //of files
        fileParams.append(",int ").append(getFileSize());
        fileParams.append(",int ").append(getFileNumber());

		return fileParams.toString();
    }

    protected void configure()
    {
    	// Runs after isEnabled and before createLoggers, and overwrites these keys. The managed
    	// loggers are therefore always just "fileLogger" with one FileHandler, whatever the
    	// properties held for them; only the logger.file.* keys shape it.
    	_props.setProperty ("loggers"                                   , FILE_LOGGER);
    	_props.setProperty (FILE_LOGGER +".level"                       	, FILE_LOGGER_LEVEL);
    	_props.setProperty (FILE_LOGGER +".handlers"                    	, FILE_LOGGER_HANDLER);
    	_props.setProperty (FILE_LOGGER_HANDLER + ".formatter"				, FILE_LOGGER_FORMATTER);
    	_props.setProperty (FILE_LOGGER_HANDLER + ".params"				, getFileParams());
    }


    /**
     * getDefaultLogAdmin creates the LogAdmin instance without any configuration
     * properties.
     *
     * @throws InitializationException if the LogAdmin has already been started
     *           or could not be initialized
     */
    public static LogAdmin getDefaultLogAdmin() throws InitializationException
    {
    	if(_logAdmin == null) {

            _logAdmin				= new LogAdmin();
            return (_logAdmin);
    	}
 		throw	new InitializationException
 		(
 				 "The LogAdmin has already been started, use getLogAdmin() instead"
 		);
    }

    /**
     * getLogAdmin(String configFile) reads the configuration properties from a file
     * and uses them to start the LogAdmin.
     *
     * To initialize the logger used this code.
     *
     * try
     * {
     *  	LogAdmin.getLogAdmin(configFile);
     * }
	 * catch(InitializationException e)
     * {	e.printStackTrace();}
     *
     * To log use the code:
     *
     * LogAdmin.println("testing", LogAdmin.INFO);
     *
     * @param configFile is the name of the file (including path) with all the properties
     *           formated as they should be for the logger configuration
     */
    public static LogAdmin getLogAdmin(String configFile) throws InitializationException
    {
        if(configFile == null)
        {
        	throw	new NullPointerException("fileName");
        }

		Properties properties = new Properties();

		try
		{
    		File file	= new File(configFile);
    		// A missing or unreadable file is only printed. The properties stay empty or partly
    		// loaded, and without "logger.enabled" the logger starts disabled.
    		properties.load(new FileInputStream(file));
		}
		catch(Exception e)
		{
			//should not exit, continue with the properties read so far.
			e.printStackTrace();
		}
		return  getLogAdmin(properties);
    }

    /**
     * getLogAdmin(Properties properties) uses the given configuration properties
     * to start the LogAdmin.
     *
     * To initialize the logger used this code.
     *
     * try
     * {
     *  	LogAdmin.getLogAdmin(properties);
     * }
	 * catch(InitializationException e)
     * {	e.printStackTrace();}
     *
     * To log use the code:
     *
     * LogAdmin.println("testing", LogAdmin.INFO);
     *          or
     *  LogAdmin.println("testing");
     *
     * @param properties are the properties formated as they should be for the
     *           logger configuration
     */
    public static LogAdmin getLogAdmin(Properties properties) throws InitializationException
    {
    	// Only the first successful call creates the instance; later calls throw instead of
    	// returning it.
    	if(_logAdmin == null)
    	{
            _logAdmin				= new LogAdmin(properties);
            return (_logAdmin);
    	}
 		throw	new InitializationException
 		(
 				 "The LogAdmin has already been started, use getLogAdmin() instead"
 		);
    }

    /**
     * Returns the existing instance and never creates one.
     */
    public static LogAdmin getLogAdmin() throws InitializationException
    {
	    //if the log is still null means that there wasn't any
	    if(_logAdmin == null){
	    	throw	new InitializationException
	    	(
	    			"The LogAdmin has not been started, use getLogAdmin(String fileName) or " +
	    			"getDefaultLogAdmin instead"
	    	);
	    }
		return _logAdmin;
    }

    /**
     * println is valid only after the LogAdmin has been started with
     * getLogAdmin or getDefaultLogAdmin.
     */
    public static void println(String msg, int type)
    {
        LogAdmin.print(msg+System.getProperty("line.separator"), type);
    }

    /**
     * println is valid only after the LogAdmin has been started with
     * getLogAdmin or getDefaultLogAdmin; the message is logged as DEBUG.
     */
    public static void println(String msg)
    {
    	LogAdmin.print(msg+System.getProperty("line.separator"), DEBUG);
    }

    /**
     * print is valid only after the LogAdmin has been started with
     * getLogAdmin or getDefaultLogAdmin; the message is logged as DEBUG.
     */
    public static void print(String msg)
    {
    	print(msg, DEBUG);
    }

    /**
     * print is valid only after the LogAdmin has been started with
     * getLogAdmin or getDefaultLogAdmin; the message is sent to every logger
     * with the level matching the given type.
     */
    public static void print(String msg, int type)
    {
		if(_logAdmin == null)
		{
			throw	new NullPointerException
					(
							"The LogAdmin has not been started, use getLogAdmin(String fileName) " +
							"or getDefaultLogAdmin first"
					);
		}

        //find the inferred caller
        StackTraceElement inferredCaller	= inferCaller();
        String		 className			= inferredCaller.getClassName();
        String		 methodName			= inferredCaller.getMethodName();
        Integer		 lineNumber			= new Integer(inferredCaller.getLineNumber());;

    	Level level 	= null;
    	// DEBUG maps to FINER, so a logger set to FINE or higher drops debug messages. A type with
    	// no case here is logged at SEVERE, with msg replaced by an error text.
    	switch(type)
    	{
	    	case DEBUG:
	    			level	= Level.FINER;
	    			break;
	        case CONFIG:
	    	        level	= Level.CONFIG;
	    	        break;
	        case INFO:
	        case CONNECTION:
	    	        level	= Level.INFO;
	    	        break;
	        case WARNING:
	    	        level	= Level.WARNING;
	    	        break;
	        case CRITICAL:
    	        level	= Level.SEVERE;
       	        break;
    	        default:
    	        	level	= Level.SEVERE;
    	        	InvalidParameterException e =
    	        	new InvalidParameterException
    	        	(
    	        			"The type: "+type+" is not a valid parameter: Use the LogsManager " +
    	        			" class constants "
    	        	);
    	        	msg =	"!!!! ERROR: the parameter: "+type+
    	        			" is not a valid type. Use the LogAdmin constats";
        }

         LogManager logM = LogManager.getLogManager();

         String[] loggerNames = _logAdmin.getLoggers();
         for(int i = 0; i < loggerNames.length; i++ )
         {
        	 Logger logger	= logM.getLogger(loggerNames[i]);
	         // The line number goes in as the record's only parameter, not as source information.
	         // A formatter that uses formatMessage would put it in place of "{0}" in msg.
	         logger.logp	(level, className, methodName, msg, lineNumber);
         }//cicle all the loggers
    }

    public static void writeException(String msg, Throwable thrown, int logType)
    {
		if(_logAdmin == null)
		{
			throw	new NullPointerException
					(
							"The LogAdmin has not been started, use getLogAdmin(String fileName) or " +
							"getDefaultLogAdmin first"
					);
		}

    	//find the inferred caller
        StackTraceElement inferredCaller	= inferCaller();
        String		 className			= inferredCaller.getClassName();
        String		 methodName			= inferredCaller.getMethodName();
        Integer		 lineNumber			= new Integer(inferredCaller.getLineNumber());;

    	Level level 	= null;
    	switch(logType)
    	{
    		case DEBUG:
    				level	= Level.FINER;
    				break;
	        case CONFIG:
	    	        level	= Level.CONFIG;
	    	        break;
	        case INFO:
	        case CONNECTION:
	    	        level	= Level.INFO;
	    	        break;
	        case WARNING:
	    	        level	= Level.WARNING;
	    	        break;
	        case CRITICAL:
    	        level	= Level.SEVERE;
       	        break;
    	        // For an unknown type, only the error text is logged, without the throwable, and
    	        // the method returns.
    	        default:
    	        	level	= Level.SEVERE;
    	        	InvalidParameterException e =
    	        	new InvalidParameterException
    	        	(
    	        			"The type: "+logType+" is not a valid parameter: Use the LogsManager " +
    	        			" class constants "
    	        	);
    	        	msg =	"!!!! ERROR: the parameter: "+logType+
    	        			" is not a valid type. Use the LogAdmin constats";

    	        	//log only the error message, without the exception
    	        	LogManager errorLogM		= LogManager.getLogManager();
    	        	String[] errorLoggerNames	= _logAdmin.getLoggers();
    	        	for(int i = 0; i < errorLoggerNames.length; i++ )
    	        	{
    	        		Logger logger	= errorLogM.getLogger(errorLoggerNames[i]);
    	        		logger.logp	(level, className, methodName, msg, lineNumber);
    	        	}
    	        	return;
        }

         LogManager logM 		= LogManager.getLogManager();
         String[] loggerNames 	= _logAdmin.getLoggers();

         for(int i = 0; i < loggerNames.length; i++ )
         {
        	 Logger logger	= logM.getLogger(loggerNames[i]);
        	 // Unlike print, the throwable takes the parameter slot, so the caller's line number
        	 // is not sent.
        	 logger.logp	(level, className, methodName, msg, thrown);
         }//cicle all the loggers

    }

    /**
     * inferCaller() is an internal method used to get the Caller Sack Trace Element used to log
     * an event
     */
    private static StackTraceElement inferCaller() {
        // Get the stack trace.
        StackTraceElement stack[] = (new Throwable()).getStackTrace();

        // Frame 0 is inferCaller itself. The loop then skips the print, println and writeException
        // frames, so the reported class, method and line belong to the first frame outside
        // LogAdmin. It relies on _logAdmin being set, which every caller checks first.
        int index = 1;
        StackTraceElement ste = stack[index];
        // Skip the frames of this class to reach the method that called the logger
        while (ste.getClassName().equals(_logAdmin.getClass().getName())) {
            index++;
            ste = stack[index];
        }
        return ste;
    }

    private static final String THIS_CLASS	= "logger.LogsManager";
    private LogManager _manager;
    private Properties _props;
    /**
     * Names of the managed loggers. Set to an empty array and then filled only when logging is
     * enabled.
     */
    protected String[] _loggers = new String[0];
    /** The managed loggers themselves: the LogManager keeps only weak references to them. */
    private java.util.Vector _loggerRefs = new java.util.Vector();
  }
