package unnamed

import kotlinx.coroutines.launch

private fun addSite(
    currentToken: () -> String?,
    sitesScope: kotlinx.coroutines.CoroutineScope,
    s: AppStrings,
    sitesError: androidx.compose.runtime.MutableState<String?>,
    siteAdding: androidx.compose.runtime.MutableState<Boolean>,
    sitesList: androidx.compose.runtime.MutableState<List<SiteInfo>?>,
    onSiteAdded: (SiteInfo) -> Unit,
    domain: String,
) {
    // With no token nothing is sent and the busy flag is never set.
    val token = currentToken() ?: run { setSitesError(sitesError, s.notAuthorized); return }
    setSiteAdding(siteAdding, true)
    sitesScope.launch {
        SitesClient.add(token, listOf(domain))
            .onSuccess { added ->
                // Merge the new sites into the current list, keeping one entry per id
                setSitesList(sitesList, (getSitesList(sitesList) ?: emptyList()).plus(added).distinctBy { it.id })
                // Callbacks fire only after the list holds the added sites, once per returned
                // site.
                added.forEach(onSiteAdded)
            }
            .onFailure { e -> setSitesError(sitesError, s.failedToAddSite(e.message)) }
        // Runs after either outcome, so the busy flag clears on failure too; it is never cleared
        // if the coroutine is cancelled first.
        setSiteAdding(siteAdding, false)
    }
}

private fun deleteSite(
    currentToken: () -> String?,
    sitesScope: kotlinx.coroutines.CoroutineScope,
    s: AppStrings,
    sitesError: androidx.compose.runtime.MutableState<String?>,
    onSiteRemoved: (String) -> Unit,
    sitesList: androidx.compose.runtime.MutableState<List<SiteInfo>?>,
    site: SiteInfo,
) {
    val token = currentToken() ?: run { setSitesError(sitesError, s.notAuthorized); return }
    sitesScope.launch {
        SitesClient.delete(token, site.id)
            .onSuccess {
                // A null list stays null rather than becoming empty, so a list that never loaded
                // is not shown as loaded.
                setSitesList(sitesList, getSitesList(sitesList)?.filter { it.id != site.id })
                onSiteRemoved(site.id)
            }
            .onFailure { e -> setSitesError(sitesError, e.message) }
    }
}
