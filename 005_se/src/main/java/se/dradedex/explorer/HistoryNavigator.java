package se.dradedex.explorer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import se.dradedex.milenix.AlbumObject;
import se.dradedex.util.LambdaAction;

/**
 * Remembers the folders viewed in the explorer, for going back and forward among them.
 */
class HistoryNavigator {

    private static final int MAX_SIZE = 100;

    private final MileNixExplorer explorer;

    private final List<AlbumObject> history = new ArrayList<>();

    private int position = -1;

    /** Set while going back or forward, so the folder then viewed is not tracked again */
    private boolean navigating;

    final Action backAction = new LambdaAction<>(() -> go(-1)).enabled(false);

    final Action forwardAction = new LambdaAction<>(() -> go(1)).enabled(false);

    HistoryNavigator(MileNixExplorer explorer) {
        this.explorer = explorer;
    }

    /**
     * Notes a viewed folder. What lay ahead of the current place is forgotten, and a folder of
     * another project starts a new history.
     */
    void track(AlbumObject folder) {
        if (navigating || folder == null) {
            return;
        }
        if (!history.isEmpty() && history.get(0).getRoot() != folder.getRoot()) {
            history.clear();
            position = -1;
        }
        if (position >= 0 && history.get(position) == folder) {
            return;
        }
        while (history.size() > position + 1) {
            history.remove(history.size() - 1);
        }
        history.add(folder);
        if (history.size() > MAX_SIZE) {
            history.remove(0);
        }
        position = history.size() - 1;
        update();
    }

    private void go(int step) {
        int p = position + step;
        if (p < 0 || p >= history.size()) {
            return;
        }
        position = p;
        navigating = true;
        try {
            explorer.selectNode(history.get(p));
        } finally {
            navigating = false;
        }
        update();
    }

    private void update() {
        backAction.setEnabled(position > 0);
        forwardAction.setEnabled(position < history.size() - 1);
    }
}
