/*
 * Builds a panel of sign-in buttons from an XML list of OAuth services fetched from the site, with
 * the configured language as a query parameter. The fetch runs in the constructor on the calling
 * thread. An "or" separator goes on top, then a one-column grid with one button per service
 * element. Clicking a button hands its OAuthService to the consumer registered with onClick. On
 * any exception, the stack trace is printed and the panel keeps whatever was added before the
 * failure.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

import se.dradedex.component.DeferredJSVGIcon;
import se.dradedex.component.JSmartSeparator;
import se.dradedex.component.MarginIcon;

class OAuthButtons extends JPanel {

	private final JSmartSeparator orSeparator = new JSmartSeparator(Msg.get("ui.or"), 1);
	/**
	 * Read when a button is clicked, not when it is built, so it may be set after construction but
	 * must be set before any click.
	 */
	private Consumer<OAuthService> onClick;
    
	public OAuthButtons(){
		super(new BorderLayout(0, 12));
		init();
	}
	
	public void onClick(Consumer<OAuthService> consumer) {
		onClick = consumer;
	}
	
	private void init(){

		try{
			String urlString = MileNixSite.getInstance().getOAuthServicesUrl() + 
				"?lang=" + Config.getConfig().getLanguage();
			Document doc = Jsoup.connect(urlString).parser(Parser.xmlParser()).get();
			Elements services = doc.select("reply > service");

			// The separator is shown only when at least one service is listed.
			if(services.size() > 0)
				add(orSeparator, BorderLayout.NORTH);

			JComponent box = new JPanel(new GridLayout(services.size(), 1, 0, 8));

			for(Element s : services){
				// The icon attribute must parse as an absolute URI; the cast assumes Icons.get
				// returns a DeferredJSVGIcon for it.
				DeferredJSVGIcon icon = (DeferredJSVGIcon) Icons.get(new URI(s.attr("icon")).toURL());
				icon.setIconSize(20, 20);

				OAuthService service = new OAuthService(s.attr("name"), s.attr("text"), icon, s.attr("url"));
				
				JButton serviceButton = new JButton(service.text, new MarginIcon(3, icon));
				serviceButton.putClientProperty("FlatLaf.style", "margin: 5,12,5,12");
				
				serviceButton.addActionListener(ae -> onClick.accept(service));
				
				box.add(serviceButton);
			}

			add(box, BorderLayout.CENTER);
		} catch(Exception ex){
			ex.printStackTrace(System.err);
		}
		
		setOpaque(false);
	}
	
	public static class OAuthService {
		
		public final String name;
		public final String text;
		private final Icon icon;
		public final String url;
		
		public OAuthService(String name, String text, Icon icon, String url){
			this.name = name;
			this.text = text;
			this.icon = icon;
			this.url = url;
		}
		
		/**
		 * Appends "?state=" plus the given state to the service URL and opens it in the default
		 * browser; a URISyntaxException is rethrown unchecked.
		 */
		public void browse(String state) throws IOException {
			try {
				Desktop.getDesktop().browse(new URI(url + "?state=" + state));
			} catch(URISyntaxException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

}
