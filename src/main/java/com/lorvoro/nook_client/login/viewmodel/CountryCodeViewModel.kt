/*
 * Holds the country code list screen state in a StateFlow and fills it from CountryCodeManager,
 * which loads the codes, groups them and orders the index tags. loadCountryCodes caches the three
 * results in memory fields after a successful load. Later calls on the same instance then copy
 * those results into the state synchronously, without a coroutine. search reads the full list
 * already in the state, filters it and regroups the matches, so it finds nothing until a load has
 * put codes in the state. Every exit path of a load ends with isLoading false.
 */
package com.lorvoro.nook_client.login.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.data.model.CountryCode
import com.lorvoro.nook_client.login.utils.CountryCodeManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CountryCodeViewModel : ViewModel() {
    
    /**
     * Only this class writes the state; callers observe the read-only uiState view.
     */
    private val _uiState = MutableStateFlow(CountryCodeUiState())
    val uiState: StateFlow<CountryCodeUiState> = _uiState.asStateFlow()
    
    // 缓存上次加载的数据，避免重复加载
    private var cachedCodes: List<CountryCode>? = null
    /**
     * The three caches are assigned together, after loading, grouping and tag sorting have all
     * returned, so the cache check in loadCountryCodes sees either all of them or none.
     */
    private var cachedGrouped: Map<String, List<CountryCode>>? = null
    private var cachedSortedTags: List<String>? = null
    
    /**
     * 搜索国家代码
     */
    fun search(query: String) {
        val currentState = _uiState.value
        // An empty query shows the full grouping again; a code whose cn, en and code are all null
        // never matches a non-empty query.
        val filteredCodes = if (query.isEmpty()) {
            currentState.countryCodes
        } else {
            currentState.countryCodes.filter { 
                it.cn?.contains(query, ignoreCase = true) == true ||
                it.en?.contains(query, ignoreCase = true) == true ||
                it.code?.contains(query, ignoreCase = true) == true
            }
        }
        val grouped = CountryCodeManager.groupCountryCodes(filteredCodes)
        val sortedTags = CountryCodeManager.getSortedIndexTags(grouped)
        
        // Because countryCodes stays the full list, each search starts from all codes: typing "ch"
        // and then deleting back to "c" widens the results instead of filtering the earlier
        // matches.
        _uiState.update {
            it.copy(
                countryCodes = it.countryCodes, // 保留完整列表
                groupedCodes = grouped,
                sortedTags = sortedTags,
                searchQuery = query
            )
        }
    }
    
    /**
     * 加载国家代码数据
     * 使用缓存避免重复加载，加载失败时保持当前状态
     */
    fun loadCountryCodes(context: Context) {
        // 如果缓存存在，直接使用缓存数据（同步操作）
        if (cachedCodes != null && cachedGrouped != null && cachedSortedTags != null) {
            _uiState.update { state ->
                state.copy(
                    countryCodes = cachedCodes!!,
                    groupedCodes = cachedGrouped!!,
                    sortedTags = cachedSortedTags!!,
                    isLoading = false
                )
            }
            return
        }
        
        // 没有缓存，启动协程加载数据
        viewModelScope.launch {
            try {
                val codes = CountryCodeManager.loadCountryCodes(context)
                LogUtil.d("CountryCodeViewModel", "加载了 ${codes.size} 个国家代码")
                
                if (codes.isNotEmpty()) {
                    try {
                        // Grouping runs before any cache write, so if it throws, the caches stay
                        // null and the next call loads from scratch.
                        val grouped = CountryCodeManager.groupCountryCodes(codes)
                        val sortedTags = CountryCodeManager.getSortedIndexTags(grouped)
                        
                        LogUtil.d("CountryCodeViewModel", "分组完成，共 ${grouped.size} 个分组，标签: ${sortedTags.joinToString()}")
                        
                        // 缓存数据
                        cachedCodes = codes
                        cachedGrouped = grouped
                        cachedSortedTags = sortedTags
                        
                        _uiState.update {
                            it.copy(
                                countryCodes = codes,
                                groupedCodes = grouped,
                                sortedTags = sortedTags,
                                isLoading = false
                            )
                        }
                    } catch (e: Exception) {
                        // On grouping failure the state keeps whatever list it had before, and
                        // nothing is cached.
                        LogUtil.e("CountryCodeViewModel", "分组数据失败", e)
                        // 分组失败时，恢复加载状态，其余保持不变
                        _uiState.update { it.copy(isLoading = false) }
                    }
                } else {
                    // 首次加载结果为空，尝试重新加载一次（保持当前状态，只显示加载中）
                    _uiState.update { currentState ->
                        currentState.copy(isLoading = true)
                    }
                    
                    // An empty first result gets exactly one more load. That result is grouped and
                    // cached whatever its size, so if it is empty too, later calls serve the empty
                    // cache without loading again.
                    try {
                        val retryCodes = CountryCodeManager.loadCountryCodes(context)
                        val retryGrouped = CountryCodeManager.groupCountryCodes(retryCodes)
                        val retrySortedTags = CountryCodeManager.getSortedIndexTags(retryGrouped)
                        
                        LogUtil.d("CountryCodeViewModel", "首次加载完成，共 ${retryCodes.size} 个国家代码，${retryGrouped.size} 个分组")
                        
                        // 缓存重试成功的数据
                        cachedCodes = retryCodes
                        cachedGrouped = retryGrouped
                        cachedSortedTags = retrySortedTags
                        
                        _uiState.update { state ->
                            state.copy(
                                countryCodes = retryCodes,
                                groupedCodes = retryGrouped,
                                sortedTags = retrySortedTags,
                                isLoading = false
                            )
                        }
                    } catch (e: Exception) {
                        LogUtil.e("CountryCodeViewModel", "首次加载数据失败", e)
                        // 恢复加载状态，保持当前状态
                        _uiState.update { currentState ->
                            currentState.copy(
                                isLoading = false
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached when the first load call throws; no retry is made in that case and the
                // caches stay null.
                LogUtil.e("CountryCodeViewModel", "加载国家代码数据异常", e)
                // 恢复加载状态，保持当前状态
                _uiState.update { currentState ->
                    currentState.copy(
                        isLoading = false
                    )
                }
            }
        }
    }
}
