package welderio;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Cell value factory for table rows held as arrays: a column shows the array element at its
 * index. Rows shorter than the header show an empty cell.
 */
public class ArrayValueFactory<T> implements Callback<TableColumn.CellDataFeatures<T[], T>, ObservableValue<T>> {

    private final int index;

    public ArrayValueFactory(int index) {
        this.index = index;
    }

    @Override
    public ObservableValue<T> call(TableColumn.CellDataFeatures<T[], T> features) {
        T[] row = features.getValue();
        return new ReadOnlyObjectWrapper<>(row.length > index ? row[index] : null);
    }
}
