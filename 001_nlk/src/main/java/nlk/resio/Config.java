package nlk.resio;

/**
 * Holds the key strings used to look up configuration settings, together with
 * their default values.
 */
public class Config
{
    // well-known parameter names (CMapSettings keys)
	public static final String WORK_AREA_KEY 			=	"server.workarea";
    public static final String ROOT_FOLDER_KEY			=	"server.rootfolder";
    public static final String SERVER_PORT_KEY			=	"server.port";
    public static final String SERVER_ORG_KEY			=	"server.org";
    public static final String SERVER_ID_KEY			=	"server.id";
    
    public static final String SERVER_IP_ADDRESS_KEY	=	"server.ip.address";
    public static final String SERVER_NAME_KEY			=	"server.name";
    public static final String SERVER_HOSTNAME_KEY      =   "server.hostname";

    public static final String PRIVATE_SERVER_LIST_KEY	=	"private.server.list";
    
    public static final String LOCATION_TIMER_DELAY     =   "location.timer.delay";
    public static final String PING_TIMER_DELAY         =   "ping.timer.delay";
    
    public static final String WEBSERVER_PORT_KEY		=	"webserver.port";
	public static final String USE_SLP_KEY				=	"use.slp";
	
	public static final String CLIENT_ID_KEY			=	"client.id";
	public static final String USER_NAME_KEY			=	"user.name";
	
	public static final String RESOURCE_INFO_KEY		=	"resource.info.key";
	
	public static final String PROJECT_CACHE_SIZE_KEY	=	"project.cache.size";
	
	public static final String WORK_AREA_DEFAULT        =       "serverWorkArea";
	public static final String ROOT_FOLDER_DEFAULT 		=	"serverRootFolder";
	public static final String SERVER_PORT_DEFAULT 		=	"4447";
	public static final String WEBSERVER_PORT_DEFAULT	=	"8001";
	public static final String SERVER_ORG_DEFAULT 		=	"";
	
	public static final String USE_SLP_DEFAULT			=	"false";
	
    /*
     * Not final, so the values of these globals CAN be changed in the client apps.
     */
    public static	String	DEFAULT_SERVER_CONFIG_FILE_PATH	=	"serverconfig.txt";
    public static	String	DEFAULT_CLIENT_CONFIG_FILE_PATH	=	"clientconfig.txt";
    
    
    // Default value (in seconds) of how long a server registration lasts.
    //
    public static final String	SERVER_REGISTRATION_LIFETIME_DEFAULT 	= "900";     // 15 minutes
   
    /*
     * For hereafter, all public fields are Index-server-related.
     */
    public static final String	INDEX_SERVER_NAME_KEY                   = "indexserver.hostname";
    public static final String	INDEX_SERVER_RMI_PORT_KEY               = "indexserver.rmiport";
    public static final String	INDEX_SERVER_TCP_PORT_KEY               = "indexserver.tcpport";
    public static final String	INDEX_SERVER_ROOT_KEY                   = "indexserver.root";
    public static final String  SEND_INDEX_TO_INDEX_SERVER              = "sendtoindexserver";
    public static final String	TIMEOUT_TO_INDEX_SERVER					= "sendtoindexserver.timeout";
	public static final String	SERVICE_JAR_KEY							= "service.jar.name";
	public static final String	ROOT_FOLDER_ACCOUNT						= "root.folder.account";
    public static final String	ROOT_FOLDER_PASSWORD					= "root.folder.password";
    
    
    /*
     * For hereafter, all public fields are server-socket-related.
     */
    //
    // Value of the 'backlog' param to ServerSocket/binding constructor.
    //
    public static final String  SERVER_SOCKET_BACKLOG                   = "server.socket.backlog";
    
    //
    // Cap on the number of CONCURRENT client connections allowed.
    //
    public static final String  CONCURRENT_CLIENT_LIMIT                 = "concurrent.client.limit";
    
    //
    // Cut off connections that don't deliver any data within the requested timeout period
    // (units = seconds).
    //
    public static final String  REQUEST_READ_TIMEOUT                    = "request.read.timeout";
    
    //
    // If >0, persist a client thread of execution for this number of seconds after
    // a request has been serviced w/o another request coming in.
    //
    public static final String  PERSISTENT_CONNECTION_LIFETIME          = "persistent.connection.lifetime";
    
    //
    // Specifies whether all userName:password records on server are to be deleted
    // on server shutdown (or not)
    //
    public static final String  DELETE_PASSWORDS_ON_EXIT_KEY             = "delete.passwords.on.exit";
    
    
    public static final String  SERVER_CONNECTION_MODE_KEY	=	"server.connection.mode";
    public static final String  KEYSTORE_KEY				=	"server.keystore";
    public static final String  KEYSTORE_PASSWORD_KEY		=	"server.keystore.password";
    public static final String  CA_CERTIFICATE_KEY			=	"server.ca.certificate";
    public static final String  LDAP_HOST_KEY				=	"ldap.host";
    public static final String  LDAP_PORT_KEY				=	"ldap.port";
    public static final String  LDAP_MODE_KEY               =   "ldap.mode";
    public static final String  PKI_PARAMS_KEY              =   "pki.params";
    public static final String  KEYSTORE_PASSWORD_AUTO_KEY  =   "server.keystore.password.auto";
    
    
    // Shared server <-> client key/values
    //
    public static final String  DEFAULT_KEYSTORE_FILENAME   = ".keystore";
    public static final String  SSL_CONN_MODE               = "ssl";
    public static final String  NORMAL_CONN_MODE            = "normal";
    public static final String  PKI_CONN_MODE               = "pki";
    
    
    public static final String	SERVER_REGISTRATION_LIFETIME_KEY 		= "server.registration.lifetime";
    public static final String WEBSERVER_PROGRAM_NAME   = "webserver.program.name";
    public static final String JIGSAW_WEBSERVER_NAME    = "jigsaw.webserver";
    public static final String LITE_WEBSERVER_NAME      = "lite.webserver";
    public static final String WEBSERVER_HOME_DIRECTORY = "webserver.home.directory";
    /**
     * The e-mail address of the site administrator that manages this server.
     */
    public static final String SERVER_EMAIL_ADDRESS_KEY = "server.email.address";
    
    /*
     * Audit capabilities
     */
    public static final String AUDIT_ENABLED            = "audit.enabled";
    public static final String AUDIT_OUTPUT_PATH        = "audit.output.path";
    public static final String AUDIT_OUTPUT_MAXFILESIZE = "audit.output.maxfilesize";
    public static final String AUDIT_OUTPUT_READ        = "audit.output.read";
    
    /*
     * User/app authentication
     */
    public static final String USER_AUTHENTICATION_KEY	=	"user.authentication";
}
