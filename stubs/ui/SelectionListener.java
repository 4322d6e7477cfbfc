// Replaces the maker's dialog library: what a page of options shows checked and what picking one does.
package ui;

public interface SelectionListener {
    void onSelect(int index);

    boolean isChecked(int index);
}
