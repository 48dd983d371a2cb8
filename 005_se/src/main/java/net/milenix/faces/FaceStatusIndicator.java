/*
 * A Swing button that shows whether face recognition is active for the current project, and stays
 * hidden while there is no project root. Its update method refreshes the icon and visibility
 * whenever the face service reports a state change or the global faceAnalysis setting changes. The
 * tooltip is rebuilt from the same service state on each hover.
 */
package net.milenix.faces;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

import se.dradedex.component.JPlainButton;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;

/**
 * A small button whose icon shows whether face recognition is active for the
 * current project. The tooltip gives the details; a click opens the face menu
 * above the button.
 */
public final class FaceStatusIndicator extends JPlainButton {

	private static final Icon ON = Icons.small( "face-recognition-on" );
	private static final Icon OFF = Icons.small( "face-recognition-off" );

	public FaceStatusIndicator() {
		super( OFF, 2 );
		setFocusable( false );
		// A non-null text registers the button with the tooltip manager, so the overridden
		// getToolTipText is asked on hover.
		setToolTipText( "" );
		addActionListener( e -> {
			JPopupMenu popup = FaceMenu.createPopup( this );
			// The negative y places the popup's bottom edge on the button's top.
			popup.show( this, 0, -popup.getPreferredSize().height );
		} );
		FaceService.getInstance().addStateListener( this::update );
		// The global default feeds the tooltip and the resolved icon state.
		Config.getConfig().addPropertyChangeListener( "faceAnalysis", pce -> update() );
		update();
	}

	private void update() {
		FaceService service = FaceService.getInstance();
		setVisible( service.getProjectRoot() != null );
		// An analyzer failure shows the off icon even when recognition is enabled.
		setIcon( service.isEnabled() && service.getFailure() == null ? ON : OFF );
	}

	@Override
	public String getToolTipText( MouseEvent event ) {
		FaceService service = FaceService.getInstance();
		if ( service.getProjectRoot() == null )
			return null;
		boolean enabled = service.isEnabled();
		// A null setting means the project inherits the global default, so the Default message
		// variants are chosen.
		boolean byDefault = FaceSettings.getEnabledSetting( service.getProjectRoot() ) == null;
		String state = Msg.get( enabled ? ( byDefault ? "faces.statusOnDefault" : "faces.statusOn" ) : ( byDefault ? "faces.statusOffDefault" : "faces.statusOff" ) );
		StringBuilder sb = new StringBuilder( "<html>" ).append( state );
		Throwable failure = service.getFailure();
		// The message is escaped because the tooltip is HTML.
		if ( enabled && failure != null )
			sb.append( "<br>" ).append( Msg.get( "faces.statusFailed", escape( String.valueOf( failure.getMessage() ) ) ) );
		else if ( enabled && service.isAnalyzing() )
			sb.append( "<br>" ).append( Msg.get( "faces.statusAnalyzing" ) );
		return sb.append( "<br>" ).append( Msg.get( "faces.statusClick" ) ).append( "</html>" ).toString();
	}

	private static String escape( String s ) {
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}

}
