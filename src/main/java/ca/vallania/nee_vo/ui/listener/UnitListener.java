package ca.vallania.nee_vo.ui.listener;

/**
 * Told when the user selects a unit, by its Id.
 */
public interface UnitListener {

    void onUnitSelected(String id);
}
