/*
 * Builds a list of BeautyItem entries from a board's article list, and later collects photo URLs
 * from a chosen article, by queueing commands on the shared CommandQueue under one commandGroup.
 * refreshList resets all state and queues entering the board, an optional push-count search and a
 * 20-entry list fetch. Its completion callback filters the entries and hands them to the listener.
 * downloadMore pages on from fetchedArticleList and uses loadedCount as the boundary between
 * entries already handled and new ones, so refreshList must run first. The fetching and
 * downloadingMore flags keep a load-more from overlapping a refresh or another load-more.
 * fetchBeautyArticle queues entering and reading one article, and each content update adds photo
 * URLs to that item.
 */
package com.velvelor.breezeptt.home

import com.velvelor.breezeptt.ArticleInfo
import com.velvelor.breezeptt.state.ArticleViewState
import com.velvelor.breezeptt.ansi.AnsiTextUtils
import com.velvelor.breezeptt.ansi.Logger
import com.velvelor.breezeptt.articleView.items.SettingsItem
import com.velvelor.breezeptt.articleView.items.TextItem
import com.velvelor.breezeptt.articleView.holder.ArticleCounter
import com.velvelor.breezeptt.command.CommandQueue
import com.velvelor.breezeptt.command.EnterArticleCommand
import com.velvelor.breezeptt.command.EnterBoardCommand
import com.velvelor.breezeptt.command.FetchArticleContentCommand
import com.velvelor.breezeptt.command.GetArticlesListCommand
import com.velvelor.breezeptt.command.GetMoreArticlesCommand
import com.velvelor.breezeptt.command.PttCommand
import com.velvelor.breezeptt.command.PttCommand.CommandGroup
import com.velvelor.breezeptt.command.PttCommand.CommandListener
import com.velvelor.breezeptt.command.PttCommand.ErrorCode
import com.velvelor.breezeptt.command.SearchArticlesCommand
import com.velvelor.breezeptt.model.ArticleIdentifier
import com.velvelor.breezeptt.model.BeautyItem
import com.velvelor.breezeptt.model.SearchCriteria

class BeautyListPresenter
    (val boardName: String, startImmediately: Int, private val commandGroup: CommandGroup) {
    // Every callback calls the listener through a safe call, so results are dropped while it is
    // null.
    var listener: BeautyListView? = null

    // As a lateinit property, reading it before refreshList has assigned it throws, and
    // downloadMore reads it.
    lateinit var fetchedArticleList: ArrayList<ArticleInfo>

    // Holds every item shown since the last refresh; only refreshList clears it.
    val beautyItems: ArrayList<BeautyItem> = ArrayList()
    // Counts raw list entries already handled, including skipped ones; for example, 20 entries
    // with 3 deleted or announcements give 17 beautyItems but a loadedCount of 20.
    var loadedCount = 0

    var fetching = false

    var listLoaded = false
    var downloadingMore = false

    // Reused across refreshes; downloadMore repeats the search whenever it is non-empty.
    val searchCriteria: SearchCriteria = SearchCriteria()

    // The lock covers only the queueing; the command callbacks change these fields later without
    // it.
    @Synchronized
    fun refreshList(pushCount: String) {
        listLoaded = false
        fetching = true
        beautyItems.clear()
        searchCriteria.clear()
        fetchedArticleList = ArrayList()

        loadedCount = 0

        // Only failure of entering the board is handled here: it clears fetching and asks the view
        // to refresh.
        val enterCommand: PttCommand = EnterBoardCommand(boardName)
        enterCommand.setListener(object : CommandListener() {
            override fun onError(errorCode: ErrorCode?, reason: String?) {
                fetching = false
                listener?.onRefresh()
            }
        })
        CommandQueue.getInstance().enqueueInGroup(enterCommand, commandGroup)


        // "0" means no push filter; any other value adds a PUSHCOUNT search, so the list that
        // follows comes from the search results.
        if (pushCount != "0") {
            searchCriteria.addSearch(SearchCriteria.SearchItem.PUSHCOUNT, pushCount)
            val searchCommand: PttCommand =
                SearchArticlesCommand(boardName, searchCriteria, true)
            CommandQueue.getInstance().enqueueInGroup(searchCommand, commandGroup)
        }

        // Requests pages of 20 entries.
        val getArticlesCommand: PttCommand = GetArticlesListCommand(boardName, 20, true)
        CommandQueue.getInstance().enqueueInGroup(getArticlesCommand, commandGroup)

        getArticlesCommand.setListener(object : CommandListener() {
            override fun onCompleted(result: Any?) {
                Logger.logVerbose(
                    "BC",
                    "download list completed"
                )

                fetching = false
                listLoaded = true

                // An unchecked cast, so a result of any other type throws ClassCastException here.
                val data = result as ArrayList<ArticleInfo>
                fetchedArticleList = data

                // Taken from the raw size before filtering, so downloadMore starts after every
                // fetched entry, including skipped ones.
                loadedCount = fetchedArticleList.size

                for (articleInfo in fetchedArticleList) {
                    Logger.logVerbose(
                        "BC",
                        "get article ID=" + articleInfo.index + " title=" + articleInfo.content + " isDeleted=" + articleInfo.isDeleted
                    )

                    // Entries with a non-positive index or marked deleted are never shown.
                    if (articleInfo.index <= 0 || articleInfo.isDeleted) continue

                    val title = articleInfo.content
                    val author = articleInfo.author
                    val pushStatus = articleInfo.pushCount
                    // The date is always left empty.
                    val date = ""

                    // Skip announcement posts
                    if (title.contains("[公告]")) continue

                    // When a search is active, the identifier also carries the search criteria.
                    val identifier =
                        if (searchCriteria.isEmpty()) ArticleIdentifier(
                            boardName,
                            articleInfo.index
                        )
                        else ArticleIdentifier(
                            boardName,
                            searchCriteria, articleInfo.index
                        )

                    val beautyItem = BeautyItem(title, author, pushStatus, date, identifier)
                    beautyItems.add(beautyItem)
                }
                // Passes the whole accumulated list, with false as the reached-end flag.
                listener?.onItemsLoaded(beautyItems, false)
            }

            // Abort and error only clear fetching and do not notify the listener.
            override fun onAborted(reason: String?) {
                Logger.logVerbose(
                    "BC",
                    "download list onCancel"
                )
                fetching = false
            }

            override fun onError(errorCode: ErrorCode?, reason: String?) {
                fetching = false
            }
        })

        CommandQueue.getInstance().process()
    }

    /**
     * This will launch several commands to fetch all photo links in an article
     *
     * @param item: article item
     */
    fun fetchBeautyArticle(item: BeautyItem) {
        // Resets the item's state so the view can show that a fetch is in progress.
        item.setFetched(false)
        item.setFetching(true)

        val enterArticle = EnterArticleCommand(item.articleIdentifier)
        val fetchCommand: PttCommand = FetchArticleContentCommand(
            item.articleIdentifier,
            FetchArticleContentCommand.FetchMode.FETCH_BODY
        )

        // Entering the article is queued before the body fetch.
        CommandQueue.getInstance().enqueuePriority(enterArticle, commandGroup)
        CommandQueue.getInstance().enqueuePriority(fetchCommand, commandGroup)

        fetchCommand.setListener(object : CommandListener() {
            override fun onAborted(reason: String?) {
                Logger.logVerbose(
                    "BC",
                    "fetchBeautyArticle onCancel title=" + item.title
                )
                // On abort or error, photos already added by partial updates are removed.
                item.removeAllPhotos()
                item.setFetching(false)
            }

            override fun onError(errorCode: ErrorCode?, reason: String?) {
                item.removeAllPhotos()
                item.setFetching(false)
            }

            override fun onCompleted(result: Any?) {
                item.setFetching(false)
                item.setFetched(true)
                Logger.logVerbose("BC", "fetchBeautyArticle completed title=" + item.title)
                // Both partial and final updates add URLs, so photos build up as content arrives;
                // the listener is told only on completion.
                applyContentUpdate(result as ArticleViewState.ContentUpdate)
                listener?.onItemSelected(item)
            }

            override fun onPartial(result: Any?) {
                applyContentUpdate(result as ArticleViewState.ContentUpdate)
            }

            // Runs AnsiTextUtils.appendLinks on the text of each TextItem and adds the text of
            // each SettingsItem it produces as a photo URL.
            fun applyContentUpdate(contentUpdate: ArticleViewState.ContentUpdate) {
                for (counter in contentUpdate.items) {
                    if (counter is TextItem) {
                        val subItems: ArrayList<ArticleCounter> = ArrayList()
                        AnsiTextUtils.appendLinks(subItems, counter.text)
                        for (subItem in subItems) {
                            if (subItem is SettingsItem) {
                                val photoUrl = subItem.text
                                item.addPhotoUrl(photoUrl)
                            }
                        }
                    }
                }
            }
        })
        CommandQueue.getInstance().process()
    }

    @Synchronized
    fun downloadMore(){
        Logger.logVerbose("BC", "downloadMore")

        // Ignored while a refresh or another load-more is still running; it is not retried later.
        if (downloadingMore || fetching) {
            Logger.logVerbose("BC", "downloadMore isDownloadingMore = true , ignore")
            return
        }

        downloadingMore = true
        val enterBoardCommand = EnterBoardCommand(boardName)
        CommandQueue.getInstance().enqueueInGroup(enterBoardCommand, commandGroup)

        // The search is repeated so that paging goes on within the same filtered listing.
        if (!searchCriteria.isEmpty()) {
            val searchArticlesCommand =
                SearchArticlesCommand(boardName, searchCriteria, true)
            CommandQueue.getInstance().enqueueInGroup(searchArticlesCommand, commandGroup)
        }

        val getMoreArticlesCommand: GetMoreArticlesCommand =
            GetMoreArticlesCommand(boardName, 20, fetchedArticleList)
        getMoreArticlesCommand.setListener(object : CommandListener() {
            override fun onCompleted(result: Any?) {
                downloadingMore = false
                fetchedArticleList =
                    result as ArrayList<ArticleInfo>

                // A result shorter than what was already handled returns without notifying the
                // listener, and loadedCount stays unchanged.
                if (fetchedArticleList.size < loadedCount) {
                    return
                }

                val newItems: ArrayList<BeautyItem> = ArrayList()
                // Only the new tail is processed; for example, loadedCount 20 and a new size of 40
                // give indices 20 through 39.
                for (i in loadedCount..<fetchedArticleList.size) {
                    val articleInfo = fetchedArticleList[i]


                    Logger.logVerbose(
                        "BC",
                        "get article ID=" + articleInfo.index + " title=" + articleInfo.content + " isDeleted=" + articleInfo.isDeleted
                    )

                    val newItem: MutableList<BeautyItem> = ArrayList()

                    if (articleInfo.index <= 0 || articleInfo.isDeleted) continue

                    val title = articleInfo.content
                    val author = articleInfo.author
                    val pushStatus = articleInfo.pushCount
                    val date = ""

                    // Skip announcement posts
                    if (title.contains("[公告]")) continue

                    val identifier: ArticleIdentifier?
                    if (searchCriteria.isEmpty()) {
                        identifier = ArticleIdentifier(
                            boardName,
                            articleInfo.index
                        )
                    } else {
                        identifier = ArticleIdentifier(
                            boardName, searchCriteria, articleInfo.index
                        )
                    }

                    val beautyItem =
                        BeautyItem(title, author, pushStatus, date, identifier)
                    beautyItems.add(beautyItem)
                    newItems.add(beautyItem)
                }

                // Sends only the new items with the command's end flag, then moves loadedCount to
                // the new size.
                listener?.onItemsLoaded(newItems, getMoreArticlesCommand.isReachedEnd)
                loadedCount = fetchedArticleList.size
            }

            override fun onAborted(reason: String?) {
                downloadingMore = false
            }

            override fun onError(errorCode: ErrorCode?, reason: String?) {
                downloadingMore = false
            }
        })
        CommandQueue.getInstance().enqueueInGroup(getMoreArticlesCommand, commandGroup)
        CommandQueue.getInstance().process()
    }
}
