/*
 * Checks the generated resource ids and two loaders that read assets. The first test walks the
 * nested classes of five R classes by reflection. For every static int field it asks Resources for
 * the type name and entry name of the id. Mismatches and unresolved ids are collected rather than
 * thrown, so one run lists every bad id, and for file-backed types the file is also opened. The
 * second test loads the country codes and drives the three-level region sheet from a saved
 * province and city.
 */
package com.lorvoro.nook_client.resources

import android.content.res.Resources
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Touch
import com.lorvoro.nook_client.login.utils.CountryCodeManager
import com.lorvoro.nook_client.ui.components.ThreeLevelRegionBottomSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyGivenIdResolvesToAResourceOfItsType() {
        val res = RuntimeEnvironment.getApplication().resources
        val wrong = mutableListOf<String>()
        var count = 0
        for (r in listOf(
            "com.lorvoro.nook_client.R", "com.lorvoro.nook_client.baselib.R", "com.umeng.message.push.R",
            "org.android.agoo.oppo.R", "org.android.agoo.vivo.R",
        )) {
            for (type in Class.forName(r).declaredClasses) {
                // Only plain int fields count as ids, so styleable arrays (int[]) and any other
                // members are skipped.
                for (field in type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.java }) {
                    val id = field.getInt(null)
                    count++
                    val found = try {
                        // Dots become underscores because R field names cannot contain dots while
                        // resource names can; a style named Theme.App resolves to the field
                        // Theme_App.
                        res.getResourceTypeName(id) to res.getResourceEntryName(id).replace('.', '_')
                    } catch (e: Resources.NotFoundException) {
                        null
                    }
                    // found is null for an unresolved id, so it never equals the expected pair and
                    // the id is reported.
                    if (found != type.simpleName to field.name) wrong += "$r.${type.simpleName}.${field.name} -> $found"
                    // The file behind the id must be there too (a value, a drawable, a font, ...).
                    else if (type.simpleName in setOf("drawable", "mipmap", "raw", "font", "xml", "layout")) {
                        try {
                            res.openRawResource(id).close()
                        } catch (e: Exception) {
                            wrong += "$r.${type.simpleName}.${field.name}: no file ($e)"
                        }
                    }
                }
            }
        }
        // The floor catches a walk that found almost nothing; a missing R class would already have
        // thrown ClassNotFoundException.
        assertTrue("$count ids", count > 1000)
        // The failure message is the joined list, so a failing run prints every wrong id.
        assertEquals(wrong.joinToString("\n"), 0, wrong.size)
    }

    @Test
    fun countryCodesAndRegionsLoadFromTheirAssets() {
        val app = RuntimeEnvironment.getApplication()
        val codes = CountryCodeManager.loadCountryCodes(app)
        assertTrue(codes.size > 200)
        assertEquals("R", codes.single { it.code == "81" }.suspensionTag) // 日本, grouped by pinyin

        // The region sheet reads china_city.json itself: a saved province and city open on that
        // province's cities; picking another city lists its districts.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            ThreeLevelRegionBottomSheet(visible = true, title = "地区", initialAddress = "广东省 广州市", onDismiss = {}, onConfirm = {})
        }
        Screen.click("深圳市")
        // The host lays dialog windows out only on request (a device does it every frame).
        Touch.layout()
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.contains("南山区") })
    }
}
