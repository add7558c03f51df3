/*
 * Opens a Database on the Robolectric application with the arguments 7 and "secret", writes a
 * setting through SettingDatasource and reads it back by name through Database itself.
 */
package com.fenvelio.sintom.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.datasources.SettingDatasource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void opensAndStoresARowThatReadsBack() {
        Database database = new Database(RuntimeEnvironment.getApplication(), 7, "secret");
        database.open();
        assertTrue(database.isOpen());

        Setting setting = new Setting();
        setting.setName("SETTING_SEARCH_LIST");
        setting.setValue("25");
        new SettingDatasource(database).insertItem(setting, true);

        // The value is read through getSetting rather than through the datasource that wrote it,
        // so this shows both paths use the same table.
        assertEquals("25", database.getSetting("SETTING_SEARCH_LIST").getValue());
    }
}
