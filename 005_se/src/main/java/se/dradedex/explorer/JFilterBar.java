/*
 * A panel that filters album objects by rating, flag and a typed tag expression. Three filters are
 * combined: six star toggles, one toggle per Flag value, and a tag expression typed into a text
 * field. Each toggle press runs actionPerformed, which asks the explorer context to re-apply its
 * filters and refresh the status bar; the context in turn calls test on the objects. Tag field
 * edits are delayed: each change cancels the pending job and schedules a new one 200 ms later.
 * That job parses the lowercased text into a Node tree, stores it in tagExpression for acceptTags
 * to read, and posts actionPerformed to the event dispatch thread.
 */
package se.dradedex.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;

import net.milenix.faces.FaceService;
import net.milenix.tags.TagProviders;

import se.dradedex.component.Autocompleter;
import se.dradedex.component.JBackgroundTextField;
import se.dradedex.component.JPlainButton;
import se.dradedex.component.WordList;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectFilter;
import se.dradedex.milenix.Flag;
import se.dradedex.milenix.Icons;
import se.dradedex.milenix.MileNixColor;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.Msg;
import se.dradedex.util.Multilingual;
import se.dradedex.util.annotations.Icon;
import se.dradedex.util.annotations.Text;
import se.dradedex.util.annotations.ToolTipText;

/**
 * The filter bar belongs to the main window, MileNixExplorer.
 * But inner workings, handling and presentation is separated out here
 * for readability.
 *
 */
public class JFilterBar extends JPanel implements AlbumObjectFilter, ActionListener {

    private MileNixExplorer context;
    @ToolTipText("close")
    private JButton closeButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));

    @Text(value="ui.filters", postfix=": ")
    private JLabel filterLabel = new JLabel();
    /**
     * Indexed by rating, 0 to 5, where slot 0 stands for unrated objects.
     */
    private JToggleButton[] starButtons = new JToggleButton[6];
        // Flag stuff
    private final Flag[] flags = Flag.values();
    /**
     * Indexed by Flag ordinal, in the same order as the flags array, so acceptFlag can look up a
     * button by ao.getFlag().ordinal().
     */
    private JToggleButton[] flagButtons = new JToggleButton[Flag.values().length];
    // Filter expression is edited here
    @ToolTipText("ui.tagFilterToolTip")
    JTagsField tagsField = new JTagsField(12);
    /**
     * A null value means the tag field is empty or blank, and acceptTags then accepts every
     * object.
     */
    private Node tagExpression;
    /**
     * The most recently scheduled parse, kept so the next edit can cancel it before it runs.
     */
    private Future refilterFuture;
    
    /**
     * Parses the tag field and then re-applies the filters; runs through MileNixUtilities.schedule,
     * not directly from the document listener.
     */
    private Runnable refilterRunnable = new Runnable() {

            // Applies the updated filter on the event dispatch thread
            private Runnable forAWTThread = ()->actionPerformed(null);

            @Override
            public void run() {
                // The text is lowercased here, and acceptTags lowercases the object's strings, so
                // matching ignores case.
                tagExpression = parseTagExpression(tagsField.getText().toLowerCase());
                // actionPerformed goes on to the explorer context, so it is posted to the event
                // dispatch thread rather than called from the scheduled job.
                SwingUtilities.invokeLater(forAWTThread);
            }
        };
    
    @ToolTipText("ui.resetFilters")
    @Icon("16x16/reset-filter.svg")
    Action resetFilterAction = new AbstractAction() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // setSelected does not fire action events, so clearing the toggles triggers no
            // refilter of its own.
            for(JToggleButton tb: starButtons)
                tb.setSelected(false);
            for(JToggleButton tb: flagButtons)
                tb.setSelected(false);
            // Clearing a non-empty field fires the document listener, which schedules the
            // refilter; an already empty field fires nothing, so the refilter is then called
            // directly.
            if(tagsField.getText().length()>0)
                tagsField.setText("");
            else
                JFilterBar.this.actionPerformed(e);
        }
    };
    private JButton resetFilterButton = new JPlainButton(resetFilterAction);

    public JFilterBar(MileNixExplorer context) {
        super(new BorderLayout());
        this.context = context;
        init();
    }

    /**
     * The selected buttons form the set of accepted ratings, and if none is selected every rating
     * passes; for example, with stars 3 and 5 selected, rating 4 fails and rating 5 passes. A
     * negative rating is clamped to 0 and counts as unrated.
     */
    private boolean acceptRating(AlbumObject ao) {
        int rating = Math.max(ao.getRating(), 0);
        if(starButtons[rating].isSelected())
            return true;
        for(JToggleButton tb: starButtons)
            if(tb.isSelected())
                return false;
        // No star button selected: accept
        return true;
    }

    /**
     * Works the same way as acceptRating: accept if this object's flag button is selected, reject
     * if any other flag button is selected, and accept if none is.
     */
    private boolean acceptFlag(AlbumObject ao) {
        Flag flag = ao.getFlag();
        if(flagButtons[flag.ordinal()].isSelected())
            return true;
        for(JToggleButton tb: flagButtons)
            if(tb.isSelected())
                return false;

        return true;
    }
    
    /**
     * The result tells whether the set changed; no caller in this class uses it.
     */
    private boolean addNotEmpty(String s, Set<String> set) {
        if(s!=null && s.length()>0)
            return set.add(s);
        else return false;
    }
    
    /**
     * The searchable set is built from the keywords, the tag provider names, and any non-empty
     * name, title and comment. It is copied into a TreeSet so that adding to it does not touch the
     * object's own keyword set.
     */
    private boolean acceptTags(AlbumObject ao) {
        if(tagExpression != null) {
            Set<String> ks = new TreeSet<>(ao.getKeywordSet());
            ks.addAll(TagProviders.names(ao));
            addNotEmpty(ao.getName(),ks);
            addNotEmpty(ao.getTitle(),ks);
            addNotEmpty(ao.getComment(),ks);
            return tagExpression.eval(toLowerCase(ks));
        } else return true;
    }
    
    private Set<String> toLowerCase(Set<String> set) {
        Set<String> newSet = new TreeSet<>();
        for(String s: set)
            newSet.add(s.toLowerCase());
        return newSet;
    }

    @Override
    public boolean test(AlbumObject ao) {
        // The && chain stops early, so the tag check, which builds two sets for each object, runs
        // only for objects that pass the rating and flag filters.
        return acceptRating(ao) && acceptFlag(ao) && acceptTags(ao);
    }

    /**
     * Called when a filter changes
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        context.applyFilters();
        context.updateStatusBar();
    }
    
    private void init() {
        // Registers the panel for translation, which covers the annotated fields and the
        // JTagsField background text.
        Msg.maintainTranslated(this);
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MileNixColor.border));
        
        WordList words = new WordList();
        new Autocompleter(tagsField, words);
        
        // Refresh the suggestions each time the tag field gets focus
        tagsField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Cleared first so that keywords no longer known are dropped. If person names fail
                // with IOException, the suggestions hold only the keywords.
                words.clear();
                words.addAll(context.knownKeywords.getList());
                // Add known person names
                try {
                    words.addAll(FaceService.getInstance().personNames().getList());
                } catch (IOException ex) {
                    // ignored, names are optional
                }
            }
        });
        
        // If "cat" is typed quickly, the jobs for "c" and "ca" are cancelled and only "cat" is
        // parsed, 200 ms after the last keystroke. cancel(false) does not interrupt a parse that
        // has already started.
        tagsField.onChange((DocumentEvent de) -> {
            if(refilterFuture != null)
                refilterFuture.cancel(false);
            refilterFuture = MileNixUtilities.schedule(refilterRunnable, 200, TimeUnit.MILLISECONDS);
        });
        
        closeButton.addActionListener((e)->{
            // Setting SELECTED_KEY to false first makes the shared action treat the call as a
            // hide, not a toggle.
            context.filterBarAction.putValue(Action.SELECTED_KEY, false);
            context.filterBarAction.actionPerformed(e);
        });

        JPanel content = new JPanel();
        content.add(filterLabel);
        
        // Inclusive bound so all six slots of starButtons are filled; the icon names carry the
        // star count.
        for(int i=0; i<=5; i++) {
            JToggleButton tb = new JPlainToggleButton(Icons.small("star-gray-"+i));
            tb.setSelectedIcon(Icons.small("star-yellow-"+i));
            tb.setToolTipText(Msg.get("ui.ratingToolTip", i));
            tb.addActionListener(this);
            starButtons[i] = tb;
            content.add(tb);
        }
        content.add(new JLabel("+"));
        // Set after the loop so that button 0 gets the unrated text in place of the numbered
        // rating text.
        starButtons[0].setToolTipText(Msg.get("edit.unrated"));

        for(int i=0; i<flagButtons.length; i++) {
            JToggleButton tb = new JPlainToggleButton(flags[i].getIcon());
            tb.setSelectedIcon(flags[i].getSelectedIcon());
            tb.setToolTipText(flags[i].toString());
            tb.addActionListener(this);
            flagButtons[i] = tb;
            content.add(tb);
        }
        content.add(new JLabel("+ "));
        
        content.add(tagsField);
        
        content.add(resetFilterButton);
        
        // In a left-to-right layout the filters sit on the left and the close button on the right.
        add(content, BorderLayout.BEFORE_LINE_BEGINS);

        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT,0,3));
		controlPanel.add(closeButton);
		controlPanel.add(Box.createHorizontalStrut(4));
        add(controlPanel, BorderLayout.AFTER_LINE_ENDS);

        validate();
    }

    /**
    * Transform an expression of tags to a logical
    * expression of strings (in a node tree)
    */
    private Node parseTagExpression(String expr) {
        // Commas split first, so OR binds more loosely than AND: "a+b,c" gives Or(And(a,b), Leaf
        // c). The tokenizer also splits on ';', but only inside this branch, that is, once the
        // text holds a comma. StringTokenizer skips empty tokens, so "a,,b" has two children. A
        // blank part becomes null, and the logic nodes skip null children.
        if(expr.indexOf(',')!=-1) {
            OrNode orNode = new OrNode();
            StringTokenizer tokens = new StringTokenizer(expr, ",;");
            while(tokens.hasMoreTokens())
                orNode.addChild(parseTagExpression(tokens.nextToken()));
            return orNode;
        } else if(expr.indexOf('+')!=-1) {
            AndNode andNode = new AndNode();
            // Parts joined by '+' always become leaves here, since any comma was handled in the
            // branch above.
            StringTokenizer tokens = new StringTokenizer(expr, "+");
            while(tokens.hasMoreTokens())
                andNode.addChild(new Leaf(tokens.nextToken()));
            return andNode;
        } else {
            if(expr.trim().length()>0)
                return new Leaf(expr);
            else
                return null;
        }
    }


    /**
     * Utility classes to evaluate the tags expression.
     */
    private static abstract class Node {
        abstract boolean eval(Set<String> tags);
    }

    private static class Leaf extends Node {
        private String tag;
        public Leaf(String tag) {
            // The tag is trimmed, so spaces around ',' or '+' do not affect matching.
            this.tag = tag.trim();
        }

        @Override
        boolean eval(Set<String> tags) {
            // Substring match: the tag "cat" matches "concatenate". An empty tag set never
            // matches.
            Optional<String> opt = tags.stream().filter((t)->t.contains(tag)).findAny();
            return opt.isPresent();
        }
    }

    private static abstract class LogicNode extends Node {
        protected List<Node> children = new ArrayList<>();
        public void addChild(Node child) {
            children.add(child);
        }
    }

    private static class AndNode extends LogicNode {
        @Override
        boolean eval(Set<String> tags) {
            // With no non-null children the result is true.
            for(Node node: children)
                if(node!=null && !node.eval(tags))
                    return false;
            return true;
        }
    }

    private static class OrNode extends LogicNode {
        @Override
        boolean eval(Set<String> tags) {
            // With no non-null children the result is false, so an expression of only a comma
            // rejects every object.
            for(Node node: children)
                if(node!=null && node.eval(tags))
                    return true;
            return false;
        }
    }

    /**
     * Toggle button that paints no border and background.
     */
    static class JPlainToggleButton extends JToggleButton {
        public JPlainToggleButton(javax.swing.Icon icon) {
            super(icon);
            init();
        }

        /**
         * Ignored so that later calls, for example from a look-and-feel update, cannot replace the
         * empty border set in init.
         */
        @Override
        public void setBorder(Border border) {
            // ignore
        }

        /**
         * The only way to change the border, since setBorder is a no-op.
         */
        public void setRealBorder(Border border) {
            super.setBorder(border);
        }

        private void init() {
            super.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
            setContentAreaFilled(false);
            setBorderPainted(false);
        }
    }
    
    static class JTagsField extends JBackgroundTextField implements Multilingual {
        public JTagsField(int chars) {
            super(chars);
        }

        @Override
        public void languageUpdated() {
            // Resets the placeholder text in the current language each time the language changes.
            setBackgroundText(Msg.get("edit.tags"));
        }
        
    }
}
