/*
 * A Swing form for PKI settings: a private certificate file with its password entered twice, a CA
 * certificate file, and an LDAP host, port and TLS/SSL mode. The constructor builds the widgets
 * and lays them out on one GridBagLayout grid, with two nested panels for the LDAP host/port row
 * and the mode buttons. setParams copies a PKIParams into the widgets, and getParams reads them
 * back through the single-value getters. checkValues validates the entries in a fixed order and
 * then tries to build an AuthenticatedSocketFactory from getParams, turning any failure into a
 * localized message.
 */
package nlk.placeManager.gui;

import core.util.I18N;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.security.InvalidAlgorithmParameterException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import us.ihmc.net.ssl.AuthenticatedSocketFactory;
import us.ihmc.net.ssl.PKIParams;

public class PKIConfigPanel extends JPanel
{
	private JTextField _privateCertFld;
	private JPasswordField _privateCertPasswordFld;
	private JPasswordField _privateCertConfirmPassFld;
	private JTextField _caCertFld;
	private JTextField _ldapHostFld;
	private JTextField _ldapPortFld;
	/**
	 * The two mode buttons share a ButtonGroup, so selecting one clears the other; getLDAPMode
	 * looks only at the TLS button.
	 */
	private JRadioButton _ldapTLSBtn;
	private JRadioButton _ldapSSLBtn;

	public PKIConfigPanel() 
	{
		// GridBagLayout gives no space to empty rows, so the spaced gridy values used below (0,
		// 10, 11, 15, 16, 18, 20, 21, 30, 31, 32) only fix the order of the rows.
		super( new GridBagLayout() );
		
		JLabel pkiDescLabel = new JLabel( _i18N.getString( "pkiDesc" ) );

		JLabel privateCertLabel = new JLabel( _i18N.getString( "privateCert" ) );
		_privateCertFld = new JTextField();
		JLabel privateCertPassLabel = new JLabel( _i18N.getString( "privateCertPassword" ) );
		_privateCertPasswordFld = new JPasswordField();
		JLabel privateCertConfPassLabel = new JLabel( _i18N.getString( "privateCertConfirmPass" ) );
		_privateCertConfirmPassFld = new JPasswordField();
		JButton privateCertBtn = new JButton( _i18N.getString( "browse" ) );
		privateCertBtn.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ) {
				// The chooser opens at whatever path is typed in the field. The field changes only
				// when the user approves a file, so cancelling leaves the text as it was.
				JFileChooser input = new JFileChooser( _privateCertFld.getText() );
				input.addChoosableFileFilter( new PrivateCertFilter() );
				int result = input.showDialog( PKIConfigPanel.this, _i18N.getString( "ok" ) );
				if ( result == JFileChooser.APPROVE_OPTION )
				{
					_privateCertFld.setText( input.getSelectedFile().getPath() );
				}
			}
		});

		JLabel caCertLabel = new JLabel( _i18N.getString( "caCert" ) );
		_caCertFld = new JTextField();
		JButton caCertBtn = new JButton( _i18N.getString( "browse" ) );
		caCertBtn.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent event ) {
				String path = _caCertFld.getText();
				// With no CA path yet, the chooser starts from the private certificate path.
				// JFileChooser uses the parent directory of a file path, so after picking
				// /certs/me.p12 the CA chooser opens in /certs.
				if ( path.length() == 0 )
				{
					path = _privateCertFld.getText();
				}
				JFileChooser input = new JFileChooser( path );
				input.addChoosableFileFilter( new PublicCertFilter() );
				int result = input.showDialog( PKIConfigPanel.this, _i18N.getString( "ok" ) );
				if ( result == JFileChooser.APPROVE_OPTION )
				{
					_caCertFld.setText( input.getSelectedFile().getPath() );
				}
			}
		});

		JLabel ldapHostLabel = new JLabel( _i18N.getString( "ldapHost" ) );
		_ldapHostFld = new JTextField( 20 );
		JLabel ldapPortLabel = new JLabel( _i18N.getString( "ldapPort" ) );
		_ldapPortFld = new JTextField( 4 );
		// Pinning the minimum size to the preferred 4-column width keeps the port field from
		// collapsing, because GridBagLayout drops to minimum sizes when the row is short of space.
		_ldapPortFld.setMinimumSize( _ldapPortFld.getPreferredSize() );

		// help label
		JLabel privateCertHelpLabel = new JLabel( _i18N.getString( "privateCertHelp" ) );
		JLabel caCertHelpLabel = new JLabel( _i18N.getString( "caCertHelp" ) );
		Font helpFont = privateCertHelpLabel.getFont();
		// All four help labels share this one font, two points smaller than the default label
		// font.
		helpFont = new Font( helpFont.getName(), helpFont.getStyle(), helpFont.getSize()-2 );
		privateCertHelpLabel.setFont( helpFont );
		caCertHelpLabel.setFont( helpFont );
		
		JLabel passwordHelpLabel = new JLabel( _i18N.getString( "passwordHelp" ) );
		passwordHelpLabel.setFont( helpFont );
		JLabel ldapHostHelpLabel = new JLabel( _i18N.getString( "ldapHostHelp" ) );
		ldapHostHelpLabel.setFont( helpFont );

		// ldap panel contains the host name and port text fields for the panel below

		JPanel ldapPanel = new JPanel(new GridBagLayout());
		{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0; gbc.gridy=0;
			gbc.insets = new Insets( 0, 0, 0, 5 );
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// The host field takes all the spare width, while the port label and port field keep
			// their natural sizes at the right.
			gbc.weightx = 1.0;
			ldapPanel.add( _ldapHostFld, gbc );
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy=0; gbc.gridx=1;
			gbc.insets = new Insets( 0, 5, 0, 0 );
			ldapPanel.add( ldapPortLabel, gbc );
			gbc.gridx = 2;
			ldapPanel.add( _ldapPortFld, gbc ); 
		}

		// panel contains the buttons for setting the mode (TLS or SSL)
		JPanel ldapModePanel = new JPanel(new GridBagLayout());
		{
			JLabel ldapModeLabel = new JLabel( _i18N.getString( "ldapMode" ) );
			_ldapTLSBtn = new JRadioButton( _i18N.getString( "ldapTLS" ) );
			_ldapTLSBtn.addItemListener( new ItemListener() {
				public void itemStateChanged( ItemEvent event ) {
					// Item listeners fire on both deselect and select, so the isSelected check
					// writes the port only once per change. Switching modes overwrites any port
					// the user typed with 389.
					if ( _ldapTLSBtn.isSelected() )
					{
						_ldapPortFld.setText( "389" );
					}
				}
			});
			
			_ldapSSLBtn = new JRadioButton( _i18N.getString( "ldapSSL" ) );
			_ldapSSLBtn.addItemListener( new ItemListener() {
				public void itemStateChanged( ItemEvent event ) {
					if ( _ldapSSLBtn.isSelected() )
					{
						// The SSL default is 636. Like the TLS listener, this one replaces any
						// custom port whenever the mode changes.
						_ldapPortFld.setText( "636" );
					}
				}
			});

			ButtonGroup bg = new ButtonGroup();
			bg.add( _ldapTLSBtn );
			bg.add( _ldapSSLBtn );
			// The listeners are attached before this call, so the TLS listener fires here and the
			// port field starts as 389.
			_ldapTLSBtn.setSelected( true );

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx = 0; gbc.gridy=0;
			ldapModePanel.add( ldapModeLabel, gbc );
			gbc.gridx = 1;
			gbc.insets = new Insets( 0, 5, 0, 0 );
			ldapModePanel.add( _ldapTLSBtn, gbc );
			gbc.gridx = 2;
			ldapModePanel.add( _ldapSSLBtn, gbc );
		}

		GridBagConstraints gbc0 = new GridBagConstraints();
		// Column-0 labels are anchored EAST so that they sit right-aligned against their fields.
		gbc0.anchor = GridBagConstraints.EAST;
		gbc0.gridx = 0 ; gbc0.gridy = 0;
		// The description spans all three columns: labels, fields and browse buttons.
		gbc0.gridwidth = 3;
		gbc0.insets = new Insets( 13, 13, 5, 13 );
		add( pkiDescLabel, gbc0 );
		
		// labels
		gbc0.gridwidth = 1;
		gbc0.gridy = 10;
		gbc0.insets = new Insets( 0, 0, 0, 5 );
		add( privateCertLabel, gbc0 );
		gbc0.gridy = 15;
		gbc0.insets = new Insets( 5, 0, 0, 5 );
		add( privateCertPassLabel, gbc0 );
		gbc0.gridy = 18;
		gbc0.insets = new Insets( 5, 0, 5, 5 );
		add( privateCertConfPassLabel, gbc0 );
		gbc0.gridy = 20;
		gbc0.insets = new Insets( 5, 0, 0, 5 );
		add( caCertLabel, gbc0 );
		gbc0.insets = new Insets( 5, 0, 5, 5 );
		gbc0.gridy = 30;
		add( ldapHostLabel, gbc0 );
		
		// fields
		gbc0.anchor = GridBagConstraints.WEST;
		gbc0.gridx = 1;
		gbc0.gridy = 10;
		gbc0.fill = GridBagConstraints.HORIZONTAL;
		gbc0.weightx = 1.0;
		gbc0.insets = new Insets( 0, 5, 0, 5 );
		add( _privateCertFld, gbc0 );
		
		gbc0.insets = new Insets( 5, 5, 0, 5 );
		gbc0.gridy = 20;
		add( _caCertFld, gbc0 );

		// The password fields and the LDAP panel have no browse button, so they span columns 1 and
		// 2. The two certificate fields span only column 1 and leave column 2 for their buttons.
		gbc0.gridwidth = 2;
		gbc0.insets = new Insets( 5, 5, 0, 0 );
   		gbc0.gridy = 15;
		add( _privateCertPasswordFld, gbc0 );

		gbc0.gridy = 18;
		gbc0.insets = new Insets( 5, 5, 5, 0 );
		add( _privateCertConfirmPassFld, gbc0 );

		gbc0.gridy = 30;
		gbc0.insets = new Insets( 5, 5, 0, 0 );
		add( ldapPanel, gbc0 );

		gbc0.gridwidth = 1;
		gbc0.gridx = 2;
		gbc0.gridy = 10;
		gbc0.fill = GridBagConstraints.NONE;
		gbc0.weightx = 0.0;
		gbc0.insets = new Insets( 0, 5, 0, 0 );
		add( privateCertBtn, gbc0 );
		
		gbc0.gridy = 20;
		gbc0.insets = new Insets( 5, 5, 0, 0 );
		add( caCertBtn, gbc0 );
		
		gbc0.gridy = 30;
		gbc0.gridx = 1;
		gbc0.insets = new Insets( 0, 5, 5, 5 );
		
		// help
		gbc0.gridy = 11;
		add( privateCertHelpLabel, gbc0 );
		gbc0.gridy = 21;
		add( caCertHelpLabel, gbc0 );
		gbc0.gridwidth = 2;
		gbc0.gridy = 16;
		gbc0.insets = new Insets( 2, 5, 5, 0 );
		add( passwordHelpLabel, gbc0 );
		gbc0.gridy = 31;
		add( ldapHostHelpLabel, gbc0 );

		gbc0.gridy = 32;
		gbc0.insets = new Insets( 0, 5, 5, 0 );
		// The mode buttons go in row 32, below the LDAP host help text.
		add( ldapModePanel, gbc0 );
 	}

 	/**
 	 * Walks the whole component tree depth-first and sets every descendant, including those inside
 	 * the nested host/port and mode panels.
 	 */
 	public static void setChildrenEnabled( Container container, boolean value )
	{
		for ( int i = 0; i < container.getComponentCount(); i++ )
		{
			Component component = container.getComponent( i );
			component.setEnabled( value );
			if ( component instanceof Container )
			{
				setChildrenEnabled( (Container)component, value );
			}
		}
	}

	/**
	 * JComponent.setEnabled affects only the panel itself, so this override also greys out every
	 * child widget.
	 */
	public void setEnabled( boolean value )
	{
		super.setEnabled( value );
		setChildrenEnabled( this, value );
	}

	/**
	 * Propagates the "passwordsDontMatch" exception from getPrivateCertPassword and a
	 * NumberFormatException when the port text is not an integer. Every text value is trimmed.
	 */
	public PKIParams getParams() throws Exception
	{
		PKIParams params = new PKIParams();
		params._privateCert = getPrivateCert();
		params._privateCertPassword = getPrivateCertPassword();
		params._caCert = getCACert();
		params._ldapHost = getLDAPHost();
		params._ldapPort = getLDAPPort();
		params._ldapMode = getLDAPMode();
		return params;
	}

	/**
	 * On null, the fields are blanked and the panel resets to TLS on port 389. Otherwise the mode
	 * button is selected before the port is written, because the selection fires the port
	 * listener. For example, mode "ssl" with port 1636 first shows 636 and then 1636. Any mode
	 * other than "ssl" selects TLS.
	 */
	public void setParams( PKIParams params )
	{
		if ( params == null )
		{
			_privateCertFld.setText( "" );
			_privateCertPasswordFld.setText( "" );
			_privateCertConfirmPassFld.setText( "" );
			_caCertFld.setText( "" );
			_ldapHostFld.setText( "" );
			_ldapTLSBtn.setSelected( true );
			_ldapPortFld.setText( "389" );
		}
		else
		{
			_privateCertFld.setText( params._privateCert );
			_privateCertPasswordFld.setText( params._privateCertPassword );
			_privateCertConfirmPassFld.setText( params._privateCertPassword );
			_caCertFld.setText( params._caCert );
			_ldapHostFld.setText( params._ldapHost );
			if ( params._ldapMode.equals( "ssl" ) )
			{
				_ldapSSLBtn.setSelected( true );
			}
			else
			{
				_ldapTLSBtn.setSelected( true );
			}
			_ldapPortFld.setText( String.valueOf(params._ldapPort) );
		}
	}

	public String getPrivateCert()
	{
		return _privateCertFld.getText().trim();
	}

	public String getPrivateCertPassword() throws Exception
	{
		// The comparison uses the untrimmed texts, so "abc " and "abc" count as a mismatch, but
		// the returned password is trimmed. The exception message is the bundle key, not
		// translated text.
		if ( !_privateCertPasswordFld.getText().equals( _privateCertConfirmPassFld.getText() ) )
		{
			throw new Exception( "passwordsDontMatch" );
		}
		return _privateCertPasswordFld.getText().trim();
	}

	public String getCACert()
	{
		return _caCertFld.getText().trim();
	}

	public String getLDAPHost()
	{
		return _ldapHostFld.getText().trim();
	}

	public int getLDAPPort() throws NumberFormatException
	{
		// The port is parsed but not range-checked, so "-5" or "70000" are returned as they are.
		return Integer.parseInt( _ldapPortFld.getText().trim() );
	}

	public String getLDAPMode()
	{
		// Returns the same "tls"/"ssl" strings that setParams compares against.
		return _ldapTLSBtn.isSelected() ? "tls" : "ssl";
	}

	/**
	 * Returns null when everything passes; otherwise returns the localized message for the first
	 * problem, checked in this order: private certificate, password match, CA certificate, LDAP
	 * host, port, then a trial factory construction.
	 */
	public String checkValues()
	{
		{
			if ( getPrivateCert().length() == 0 )
			{
				return _i18N.getString( "missingPrivateCert" );
			}
			File privateCert = new File( getPrivateCert() );
			// The path must name an existing file that is not a directory; readability is not
			// checked here.
			if ( !privateCert.exists() || privateCert.isDirectory() ) 
			{
				return _i18N.getString( "invalidPrivateCert" );
			}
		}

		try 
		{
			getPrivateCertPassword();
		}
		catch ( Exception e )
		{
			return _i18N.getString( "passwordsDontMatch" );
		}
		
		{
			if ( getCACert().length() == 0 )
			{
				return _i18N.getString( "missingCACert" );
			}
			File cACert = new File( getCACert() );
			if ( !cACert.exists() || cACert.isDirectory() ) 
			{
				return _i18N.getString( "invalidCACert" );
			}
		}

		{
			if ( getLDAPHost().length() == 0 )
			{
				return _i18N.getString( "missingLDAPHost" );
			}

			try 
			{
				getLDAPPort();
			}
			catch ( NumberFormatException e )
			{
				return _i18N.getString( "invalidLDAPPort" );
			}
		}

		try
		{
			// The factory is built only to see whether it throws; the instance is discarded.
			new AuthenticatedSocketFactory( getParams() );
		}
		catch ( Exception exc )
		{
			exc.printStackTrace();
			// EOFException is tested first because it is also an IOException and would otherwise
			// reach the IOException branch.
			if ( exc instanceof java.io.EOFException )
			{
				return _i18N.getString( "invalidPrivateCertFormat" );
			}
			if ( exc instanceof java.io.IOException )
			{
				// Only an IOException caused by BadPaddingException maps to a wrong password; any
				// other IOException falls through to the generic message.
				if ( exc.getCause() instanceof javax.crypto.BadPaddingException )
				{
					return _i18N.getString( "invalidPassword" );
				}
			}
			else if ( exc instanceof java.security.cert.CertificateException )
			{
				return _i18N.getString( "invalidCACertFormat" );
			}
			else if ( exc instanceof InvalidAlgorithmParameterException )
			{
				// An LDAP failure arrives as an InvalidAlgorithmParameterException wrapping
				// NoInitialContextException. A further CommunicationException cause means the
				// server could not be reached; without it the LDAP settings are reported as
				// invalid.
				if ( exc.getCause() instanceof javax.naming.NoInitialContextException )
				{
					if ( exc.getCause().getCause() instanceof javax.naming.CommunicationException )
					{
						return _i18N.getString( "ldapCommunicationError" );
					}
					return _i18N.getString( "invalidLDAPParams" );
				}
			}
			return _i18N.getString( "invalidParameters" );
		}
		return null;
	}

	private static class PrivateCertFilter extends javax.swing.filechooser.FileFilter 
	{
		public boolean accept( File param ) 
		{
			// Directories are always accepted so that the user can navigate through them.
			if ( param.isDirectory() )
			{
				return true;
			}
			try 
			{
				// Takes the last four characters of the name, case-insensitively, so "id.P12" is
				// accepted. Names shorter than four characters make substring throw, and the catch
				// rejects them.
				String ext = param.getName().substring( param.getName().length() - 4, param.getName().length() );
				return ( ext.equalsIgnoreCase( ".p12" ) || ext.equalsIgnoreCase( ".pfx" ) );
			}
			catch ( IndexOutOfBoundsException ioobe )
			{
				return false;
			}
		}

		public String getDescription() 
		{
			return _i18N.getString( "privateCertFilter" );
		}
	};

	private static class PublicCertFilter extends javax.swing.filechooser.FileFilter 
	{
		public boolean accept( File param ) 
		{
			if ( param.isDirectory() )
			{
				return true;
			}
			try 
			{
				// Uses the same four-character suffix test for .der, .pem, .cer and .crt, so
				// "ROOT.CRT" is accepted and "x.pe" is not.
				String ext = param.getName().substring( param.getName().length() - 4, param.getName().length() );
				return ( ext.equalsIgnoreCase( ".der" ) || ext.equalsIgnoreCase( ".pem" ) || ext.equalsIgnoreCase( ".cer" ) || ext.equalsIgnoreCase( ".crt" ) );
			}
			catch ( IndexOutOfBoundsException ioobe )
			{
				return false;
			}
		}

		public String getDescription() 
		{
			return _i18N.getString( "publicCertFilter" );
		}
	};

	/**
	 * A single static bundle serves the panel and both static filter classes.
	 */
	private static I18N _i18N = new I18N("nlk.placeManager.encodings.PKIConfigPanel");

	/**
	 * Shows the panel alone in an unowned dialog.
	 */
	public static void main( String args[] )
	{
		JDialog dialog = new JDialog();
		dialog.add( new PKIConfigPanel() );
		dialog.pack();
		dialog.setVisible( true );
	}
}
