package mellera.util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Control;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.paint.Color;

/**
 * Binds JavaFX controls to a map of control id -> value.
 * Binding behaviour for custom controls can be added or overridden by registering a
 * {@link ControlAdapter}.
 */
public class FXBinder {

    /**
     * Visitor-handler that runs with each {@link Control} instance. {@code map}
     * is passed as user object.
     * Hint: {@code null} map is allowed if the visitor does not use it.
     */
    @FunctionalInterface
    private interface ControlVisitor {
        public void visit(Control control, Map<String,Object> map);
    }
    
    /**
     * Binder for custom controls with value:VALUE.
     * 
     * @param <UIControl> Control to bind: T <: Control
     * @param <Value> Type of represented value, can be Object
     */
    public interface ControlAdapter<UIControl, Value> {
        /**
         * Binds UI control to value.
         * @param control Control to bind
         * @return represented value
         */
        Value getValue(UIControl control);
        
        /**
         * Binds UI control to value.
         * @param control Control to bind
         * @param value represented value
         */
        void setValue(UIControl control, Value value);
    }
    
    /**
     * Registered control adapters by control class
     */
    private static Map<Class<?>,ControlAdapter> adapters = new HashMap<>();
    
    /**
     * Up to three fraction digits with no trailing zeros, e.g. 0.5 gives "0.5".
     */
    private static DecimalFormat threeDec = new DecimalFormat("0.###");
    
    static {
        // User variables of a project are text: a Boolean or its text is accepted.
        registerControl(CheckBox.class, new ControlAdapter<CheckBox, Object>() {
            @Override public Object getValue(CheckBox control) { return control.isSelected(); }
            @Override public void setValue(CheckBox control, Object value) { control.setSelected(Boolean.parseBoolean(value.toString())); }
        });
        registerControl(Toggle.class, new ControlAdapter<Toggle, Object>() {
            @Override public Object getValue(Toggle control) { return control.isSelected(); }
            @Override public void setValue(Toggle control, Object value) { control.setSelected(Boolean.parseBoolean(value.toString())); }
        });
        registerControl(TextInputControl.class, new ControlAdapter<TextInputControl, Object>() {
            @Override public Object getValue(TextInputControl control) { return control.getText(); }
            // Any value type is accepted via toString, but getValue always returns a String.
            @Override public void setValue(TextInputControl control, Object value) { control.setText(value.toString()); }
        });
        // Skin models hold whole numbers as int: a whole value is read back as Integer, and a
        // number or its text is accepted.
        registerControl(Slider.class, new ControlAdapter<Slider, Object>() {
            @Override public Object getValue(Slider control) {
                double v = control.getValue();
                return v == Math.rint(v) ? (Object) (int) v : v;
            }
            @Override public void setValue(Slider control, Object value) {
                control.setValue(value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString()));
            }
        });
        registerControl(ComboBoxBase.class, new ControlAdapter<ComboBoxBase, Object>() {
            @Override public Object getValue(ComboBoxBase control) {
                Object val = control.getValue();
                // Enums are stored by name, so the map holds strings.
                if (val instanceof Enum)
                    val = ((Enum)val).name();
                return  val;
            }
            @Override public void setValue(ComboBoxBase control, Object value) { control.setValue(value); }
        });
        // Registered on its exact class so it is found before the ComboBoxBase adapter.
        registerControl(ComboBox.class, new ControlAdapter<ComboBox, Object>() {
            @Override public Object getValue(ComboBox control) {
                Object val = control.getValue();
                if (val instanceof Enum)
                    val = ((Enum)val).name();
                return  val;
            }
            // Matches by item rather than setting the value directly. When the value is not an
            // Enum, enum items are compared by name, so a string produced by getValue reselects
            // the enum constant. If nothing matches, the selection is left unchanged. If several
            // items match, the last one wins.
            @Override public void setValue(ComboBox control, Object value) {
                for (Object item : control.getItems()) {
                    Object name = item;
                    if (item instanceof Enum && !(value instanceof Enum))
                        name = ((Enum)item).name();
                    
                    if (name.equals(value))
                        control.setValue(item); 
                }
            }
        });
        registerControl(Spinner.class, new ControlAdapter<Spinner, Object>() {
            @Override public Object getValue(Spinner control) { return control.getValue(); }
            // An empty string leaves the spinner unchanged.
            @Override public void setValue(Spinner control, Object value) {
                if (value.toString().length() > 0) {
                    SpinnerValueFactory factory = control.getValueFactory();
                    if (value instanceof String && factory.getConverter() != null)
                        value = factory.getConverter().fromString((String) value);
                    factory.setValue(value);
                }
            }
        });
        // Each channel is truncated, e.g. 0.5 * 255 = 127.5 gives 127, i.e. "7f". An opaque colour
        // yields "#rrggbb". Otherwise it yields "#aarrggbb", alpha first as skin models write
        // colours; setValue reads that form too, and any other form Color.web accepts.
        registerControl(ColorPicker.class, new ControlAdapter<ColorPicker, String>() {
            @Override public String getValue(ColorPicker control) {
                Color c = control.getValue();
                int red = (int) (c.getRed() *255d);
                int green = (int) ( c.getGreen() *255d);
                int blue = (int) ( c.getBlue() *255d);
                
                if (c.getOpacity() == 1d) // alpha only when not fully opaque
                    return String.format("#%02x%02x%02x", red, green, blue);
                else
                    return String.format("#%02x%02x%02x%02x", (int) (c.getOpacity() *255d), red, green, blue);
            }
            
            @Override public void setValue(ColorPicker control, String value) {
                // Color.web reads eight digits as #rrggbbaa, so the alpha is moved to the end.
                if (value.matches("#\\p{XDigit}{8}"))
                    value = "#" + value.substring(3) + value.substring(1, 3);
                control.setValue(Color.web(value));
            }
        });
    }
    
    
    public static Map<String,Object> getMap(Node sceneGraph) {
        return getMap(sceneGraph, new HashMap<>());
    }
    
    /**
     * Returns a unidirectional mapping UI control -> values.
     *
     * @param sceneGraph root node to traverse
     * @param existing existing map to update
     * @return map bound to values
     */
    public static Map<String,Object> getMap(Node sceneGraph, Map<String,Object> existing) {
        // Controls without an id are skipped. A null value leaves any existing entry untouched.
        // With duplicate ids, the control visited last wins.
        forEach(sceneGraph, existing, new ControlVisitor() {
            @Override public void visit(Control control, Map<String,Object> map) {
                String id = control.getId();
                if (id != null) {
                    ControlAdapter adapter = getAdapterForClass(control.getClass());
                    if (adapter != null) {
                        Object val = adapter.getValue(control);
                        if (val != null) {
                            map.put(id, val);
                        }
                    }
                    else
                        Logger.getLogger(FXBinder.class.getName())
                              .log(Level.FINE, "Cannot bind {0}. Type {1} not registered.", new Object[] { id, control.getClass().getName() });                    
                }
            }
        });
        return existing;
    }
    
    /**
     * Lookup order is the exact class, then the interfaces that class itself declares, then the
     * same for each superclass. Interfaces extended by those interfaces are not searched. The walk
     * stops at the first superclass that is not a Control, so an adapter registered for a
     * non-Control type is only found when it is the control's own class or one of its declared
     * interfaces.
     */
    private static ControlAdapter getAdapterForClass(Class c) {
        do {
            ControlAdapter adapter = adapters.get(c);
            if (adapter != null)
                return adapter;
            
            // then the interfaces directly implemented by this class
            for(Class i : c.getInterfaces()) {
                adapter = adapters.get(i);
                if (adapter != null)
                    return adapter;                
            }
        } while ((c = c.getSuperclass()) != null && Control.class.isAssignableFrom(c));
        
        return null;
    }

    /**
     * Runs directly on the FX thread, because waiting there for a runLater task would never end.
     * From any other thread it blocks until the update has run. The latch is released in finally,
     * so a failing adapter does not leave the caller waiting. An interrupt while waiting returns
     * early, possibly before the UI has been updated.
     */
    public static void syncUI(Map<String,Object> map, Node sceneGraph) {
        if (Platform.isFxApplicationThread())
            doSyncUI(map, sceneGraph);
        else {
            CountDownLatch counter = new CountDownLatch(1);
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    try {
                        doSyncUI(map, sceneGraph);
                    }
                    catch(Throwable t) {
                        t.printStackTrace(System.err);                    
                    }
                    finally {
                        counter.countDown();
                    }
                }
            });
            try {
                counter.await();
            }
            catch(InterruptedException ie) {}
        }
    }
    
    /**
     * Synchronizes the UI with a given map of id -> value definitions.
     * During traversal of all id'ed properties in the UI, corresponding values
     * are searched and entities are updated.
     * 
     * CAVEAT: Views are searched by {@code Control.getId()}, MUST already be created (existing controls), else stays unbound.
     *
     * @param map values by control id
     * @param sceneGraph root node to traverse
     */
    private static void doSyncUI(Map<String,Object> map, Node sceneGraph) {
        forEach(sceneGraph, map, new ControlVisitor() {
            @Override public void visit(Control control, Map<String,Object> map) {
                String id = control.getId();
                if (id != null) {
                    ControlAdapter adapter = getAdapterForClass(control.getClass());
                    if (adapter != null) {
                        // Only keys present in the map are applied. A key mapped to null is still
                        // passed to setValue.
                        if (map.containsKey(id))
                            adapter.setValue(control, map.get(id));
                    }
                }
            }
        });
    }
    
    
    public <L> List<L> bar(Class<L> entry) { return new ArrayList<>(); }


    /**
     * A null adapter removes the registration. The previous adapter for that class is returned
     * either way.
     */
    public static <T,O> ControlAdapter<T,O> registerControl(Class<T> controlClass, ControlAdapter<T,O> adapter) {
        if (adapter != null)
            return adapters.put(controlClass, adapter);
        else
            return adapters.remove(controlClass);        
    }
        
     
    /**
     * Traverses all controls and calls {@code ControlVisitor.visit(Control, map)}.
     *
     * @param n node or root node to be searched. If it is a control, it is --for itself--  handed over to {@code ControlVisitor}. If a {@link Parent} it is searched recursively.
     * @param map user map mapping ids to something
     * @param visitor {@code ControlVisitor} handler called for each {@link Control} found.
     */
    private static void forEach(Node n, Map<String,Object> map, ControlVisitor visitor) {
        // controls from com.sun packages are JavaFX internals and are skipped
        if (n instanceof Control && !n.getClass().getPackage().getName().startsWith("com.sun"))
            visitor.visit((Control)n, map);
        
        // Pre-order traversal: a parent control is visited before its children.
        if (n instanceof Parent)
            for(Node c : ((Parent)n).getChildrenUnmodifiable())
                forEach(c, map, visitor);        
    }

    public static void dump(Node sceneGraph) {
        // A null map is fine here because this visitor never reads it.
        forEach(sceneGraph, null, new ControlVisitor() {
            @Override public void visit(Control c, Map m) {
                System.out.println(c.getId()+" : "+c.getClass());
            }
        });
    }
}
