package se.dradedex.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLSelectElement;
import org.w3c.dom.html.HTMLTextAreaElement;

/**
 * Binds the form fields of a web page shown in a WebEngine, such as a skin's settings page, to a
 * map of values by the fields' id, or name where they have no id. Check boxes and radio buttons
 * hold "true" or "false", other fields their text. The counterpart of mellera.util.FXBinder for
 * web user interfaces.
 */
public class WebBinder {

	private WebBinder() {
	}

	/**
	 * Sets the fields named by the keys of map. A page still loading is set when it has loaded.
	 * Returns once the fields are set or the setting is scheduled.
	 *
	 * @throws IOException if the page failed to load
	 */
	public static void syncUI(Map<?, ?> map, WebEngine engine) throws IOException {
		Map<Object, Object> values = new HashMap<>(map);
		IOException[] failure = new IOException[1];
		CountDownLatch latch = new CountDownLatch(1);
		Runnable task = () -> {
			try {
				Worker.State state = engine.getLoadWorker().getState();
				if (state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
					Throwable t = engine.getLoadWorker().getException();
					failure[0] = new IOException("Could not load " + engine.getLocation() + (t != null ? ": " + t.getMessage() : ""), t);
				} else if (engine.getDocument() != null && state == Worker.State.SUCCEEDED) {
					apply(values, engine.getDocument());
				} else {
					engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
						@Override
						public void changed(javafx.beans.value.ObservableValue<? extends Worker.State> o, Worker.State old, Worker.State now) {
							if (now == Worker.State.SUCCEEDED) {
								o.removeListener(this);
								apply(values, engine.getDocument());
							} else if (now == Worker.State.FAILED || now == Worker.State.CANCELLED) {
								o.removeListener(this);
							}
						}
					});
				}
			} finally {
				latch.countDown();
			}
		};
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
			try {
				latch.await();
			} catch (InterruptedException ex) {
				throw new InterruptedIOException("Interrupted while setting " + engine.getLocation());
			}
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/**
	 * The values of the page's form fields by id or name. To be called on the JavaFX thread.
	 */
	public static Map<String, Object> getMap(WebEngine engine) {
		Map<String, Object> map = new HashMap<>();
		Document doc = engine.getDocument();
		if (doc == null) {
			return map;
		}
		for (String tag : new String[] { "input", "select", "textarea" }) {
			NodeList nodes = doc.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				String key = keyOf(e);
				if (key.isEmpty()) {
					continue;
				}
				if (e instanceof HTMLInputElement) {
					HTMLInputElement input = (HTMLInputElement) e;
					String type = input.getType() != null ? input.getType().toLowerCase() : "text";
					if (type.equals("checkbox")) {
						map.put(key, input.getChecked());
					} else if (type.equals("radio")) {
						// Radio buttons sharing a name give the value of the checked one
						if (input.getChecked()) {
							map.put(input.getName() != null && !input.getName().isEmpty() ? input.getName() : key, input.getValue());
						}
					} else if (!type.equals("button") && !type.equals("submit") && !type.equals("reset")) {
						map.put(key, input.getValue());
					}
				} else if (e instanceof HTMLSelectElement) {
					map.put(key, ((HTMLSelectElement) e).getValue());
				} else if (e instanceof HTMLTextAreaElement) {
					map.put(key, ((HTMLTextAreaElement) e).getValue());
				}
			}
		}
		return map;
	}

	private static void apply(Map<Object, Object> values, Document doc) {
		if (doc == null) {
			return;
		}
		for (String tag : new String[] { "input", "select", "textarea" }) {
			NodeList nodes = doc.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				String key = keyOf(e);
				if (e instanceof HTMLInputElement && "radio".equalsIgnoreCase(((HTMLInputElement) e).getType())) {
					HTMLInputElement radio = (HTMLInputElement) e;
					Object v = values.get(radio.getName());
					if (v != null) {
						radio.setChecked(BeanBinder.toText(v).equals(radio.getValue()));
					}
					continue;
				}
				if (key.isEmpty() || !values.containsKey(key)) {
					continue;
				}
				Object v = values.get(key);
				String text = v != null ? BeanBinder.toText(v) : "";
				if (e instanceof HTMLInputElement) {
					HTMLInputElement input = (HTMLInputElement) e;
					if ("checkbox".equalsIgnoreCase(input.getType())) {
						input.setChecked(Boolean.parseBoolean(text));
					} else {
						input.setValue(text);
					}
				} else if (e instanceof HTMLSelectElement) {
					((HTMLSelectElement) e).setValue(text);
				} else if (e instanceof HTMLTextAreaElement) {
					((HTMLTextAreaElement) e).setValue(text);
				}
			}
		}
	}

	private static String keyOf(Element e) {
		String id = e.getAttribute("id");
		return id != null && !id.isEmpty() ? id : e.getAttribute("name") != null ? e.getAttribute("name") : "";
	}
}
