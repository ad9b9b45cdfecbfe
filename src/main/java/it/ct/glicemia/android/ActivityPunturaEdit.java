/*
 * Edit form for one puncture site. refreshLayout looks up the widgets, and onInitControls
 * renumbers the type radio buttons with the Tipo ordinals, so the group's checked id is the type's
 * ordinal. populate copies an existing site into the fields, and readPuntura builds a new site
 * from them, parsing the coordinates. The table the form writes to is set when preferences load.
 */
package it.ct.glicemia.android;

import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.ct.glicemia_base.android.AppSettings;
import it.ct.common.android.ActivityEdit;
import it.ct.common.java.Asserts;
import it.ct.common.java.ConversionException;
import it.ct.common.java.NumericFormat;
import it.ct.glicemia.R;
import it.ct.glicemia_base.java.Puntura;
import it.ct.glicemia_base.java.PunctureTable;

/**
 * Activity for editing a puncture entry. 
 */
public class ActivityPunturaEdit 
    extends ActivityEdit {

    @Override
    protected int getLayoutResource() { return R.layout.activity_glicemia_puntura_edit; }

    @Override
    protected int getContextMenuResource(View object, ContextMenu.ContextMenuInfo info) {
        return Integer.MIN_VALUE; 
    }

    /**
     * Edit-output variants of the list's display formats, used only to fill the text fields;
     * reading the fields back uses the base formats.
     */
    private static final NumericFormat 
        xFormat = AppSettings.punturaZoneFormat.withOutput(NumericFormat.Output.EDIT), 
        yFormat = AppSettings.punturaZoneFormatB.withOutput(NumericFormat.Output.EDIT); 

    private EditText zonaEdit; 
    private RadioGroup tipoGroup; 
    private RadioButton misurazioneButton, iniezioneButton, indefinitoButton; 
    private CheckBox inCicloBox; 
    private EditText xEdit;
    private EditText yEdit;
    
    @Override
    protected int getMenuResource() {
        return R.menu.menu_glicemia_activity_edit;
    }
    
    /**
     * Maps field codes 1 to 3 to the type group, label field and cycle box; any other code yields
     * null.
     */
    @Override
    public View getViewById(int field) {
        final View result; 
        switch (field) {
            case 1: result = this.tipoGroup; break; 
            case 2: result = this.zonaEdit; break; 
            case 3: result = this.inCicloBox; break; 
            default: result = null; break; 
        }
        return result; 
    }
    
    @Override
    protected void onLoadPreferences(SharedPreferences preferences) {
        super.onLoadPreferences(preferences); 
        setTable(PunctureTable.INSTANCE);
    }
    
    @Override
    protected void refreshLayout() {
        super.refreshLayout(); 
        
        this.zonaEdit = (EditText) findView(R.id.edit_text_zona); 
        this.tipoGroup = (RadioGroup) findView(R.id.radio_group_tipo); 
        this.misurazioneButton = (RadioButton) findView(R.id.puntura_tipo_misurazione); 
        this.iniezioneButton = (RadioButton) findView(R.id.puntura_tipo_iniezione); 
        this.indefinitoButton = (RadioButton) findView(R.id.puntura_tipo_indefinito); 
        this.inCicloBox = (CheckBox) findView(R.id.check_box_in_ciclo); 
        this.xEdit = (EditText) findView(R.id.edit_text_x);
        this.yEdit = (EditText) findView(R.id.edit_text_y);
    }

    @Override
    protected void onInitControls() {
        super.onInitControls();
        
        // Giving each button its Tipo ordinal as its id makes check(ordinal) in populate and
        // values()[checkedId] in readPuntura line up. This relies on refreshLayout having already
        // found the buttons.
        this.misurazioneButton.setId(Puntura.Tipo.MISURAZIONE.ordinal()); 
        this.iniezioneButton.setId(Puntura.Tipo.INIEZIONE.ordinal()); 
        this.indefinitoButton.setId(Puntura.Tipo.INDEFINITO.ordinal()); 
        // Pre-checking the undefined type means a new entry always has a checked button, so
        // readPuntura gets a valid index.
        this.indefinitoButton.setChecked(true); 

    }

    public void populate(final Puntura item) {
        if (Asserts.isEnabled()) { Asserts.assertNotNull(item); }
        
        this.zonaEdit.setText(item.getLabel());
        // Works because onInitControls set each radio button's id to the matching type's ordinal.
        this.tipoGroup.check(item.getTipo().ordinal());
        this.inCicloBox.setChecked(item.isFlag());
        this.xEdit.setText(xFormat.formatDouble(item.getXCoord()));
        this.yEdit.setText(yFormat.formatDouble(item.getYCoord())); 
    }

    @Override
    public void fillFields(Comparable data) {
        populate((Puntura) data); 
    }

    public Puntura readPuntura() 
        throws ConversionException { 
        // The label goes through checkText, the type is read back from the checked button id, and
        // the coordinates are parsed with the base formats. An unparsable field raises
        // ConversionException to the caller, and no item is built.
        return new Puntura(
            checkText(this.zonaEdit.getText().toString()), 
            Puntura.Tipo.values()[this.tipoGroup.getCheckedRadioButtonId()], 
            this.inCicloBox.isChecked(),
            AppSettings.punturaZoneFormat.parseDouble(this.xEdit.getText().toString()),
            AppSettings.punturaZoneFormatB.parseDouble(this.yEdit.getText().toString())
        );
    }
    
    @Override
    public Comparable readItem() throws ConversionException {
        return readPuntura(); 
    }

}
