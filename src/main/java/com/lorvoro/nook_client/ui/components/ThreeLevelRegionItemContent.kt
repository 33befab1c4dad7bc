/*
 * Draws one tappable row of a three-level region picker list and applies a tap to shared selection
 * state. The row takes its node from items by index. It gives the node medium weight and a check
 * icon when it matches the path entry for the current level, and binds a click lambda remembered
 * per node. The click copies the path array, stores the node and clears deeper slots. It may then
 * raise level while loading the next list from the node's children.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Holds MutableState objects from the caller, so a click here changes the same path, level and
 * lists that other readers observe; it is invoked once per lazy-list index.
 */
private class ThreeLevelRegionItemContent(
    private val items: List<RegionNode>,
    private val includeDistrict: Boolean,
    private val selectedPath: MutableState<Array<RegionNode?>>,
    private val level: MutableState<Int>,
    private val level2List: MutableState<List<RegionNode>>,
    private val level3List: MutableState<List<RegionNode>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val node = items[index]
        // Reads the path slot for the level being shown; level.value must stay in 0..2 to index
        // the three-slot array.
        val selectedAtLevel = selectedPath.value[level.value]
        // Matches by name and postal code, with a null postal code compared as empty, so an equal
        // node taken from another list still counts as selected.
        val isSelected = selectedAtLevel != null &&
            selectedAtLevel.name == node.name &&
            (selectedAtLevel.postalCode ?: "") == (node.postalCode ?: "")

        // 选中态下显示右侧对勾。
        val onItemClickLocal = remember(includeDistrict, node) {
            { onItemClick(includeDistrict, selectedPath, level, level2List, level3List, node) }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(onClick = onItemClickLocal)
                .padding(start = 9.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight pushes the check icon to the row's end.
            Text(
                text = node.name,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                    color = ColorPalette.systemNoticeTitle
                ),
                modifier = Modifier.weight(1f)
            )
            if (isSelected) {
                // Unspecified tint keeps the drawable's own colours.
                Icon(
                    painter = painterResource(R.drawable.ic_select_place),
                    contentDescription = null,
                    modifier = Modifier.size(width = 20.dp, height = 15.dp),
                    tint = Color.Unspecified
                )
            }
        }
    }
}

/**
 * Same rule as the sheet's own item click: the node is stored at the current level and every
 * deeper choice is cleared; a node with children then opens the next level (at most level 2),
 * except a city when districts are not included.
 */
private fun onItemClick(
    includeDistrict: Boolean,
    selectedPath: MutableState<Array<RegionNode?>>,
    level: MutableState<Int>,
    level2List: MutableState<List<RegionNode>>,
    level3List: MutableState<List<RegionNode>>,
    node: RegionNode
) {
    // A new array is assigned so the state changes and readers recompose.
    val newSelected = selectedPath.value.copyOf()
    newSelected[level.value] = node
    // Example: picking at level 0 clears slots 1 and 2; at level 2 the loop does nothing.
    for (i in level.value + 1 until 3) {
        newSelected[i] = null
    }
    selectedPath.value = newSelected

    if (includeDistrict || level.value != 1) {
        val hasChildren = !node.children.isNullOrEmpty()
        // Level 2 never advances, so a third-level node only updates the path.
        if (level.value < 2 && hasChildren) {
            level.value += 1
            when (level.value) {
                1 -> {
                    // Moving to level 1 also empties the level-3 list, dropping the districts of a
                    // previously opened city.
                    level2List.value = node.children ?: emptyList()
                    level3List.value = emptyList()
                }
                2 -> level3List.value = node.children ?: emptyList()
            }
        }
    }
}
