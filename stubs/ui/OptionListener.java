// Replaces the maker's dialog library: what a page of options shows selected, and what a click or a remove does.
package ui;

public interface OptionListener {
    boolean isItemSelected(int position);

    void onItemClick(int position);

    void onItemRemove(int position);
}
