/*
 * Holds all screen state in one MutableStateFlow and exposes it read-only as uiState; the first
 * value is read from SessionPreferences when the object is built. Login goes through
 * FidelityRepository, saves the session and then calls loadTessere, while search, filter, sort and
 * selection only edit state. The selection feeds two bulk flows: a WhatsApp queue walked one
 * recipient at a time, and an SMS queue whose sending runs in the single smsBatchJob coroutine.
 * Every change is a copy made inside update, and the bulk states stay null until a composer is
 * opened, so their editors do nothing while closed.
 */
package it.garvaren.fidelity.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.garvaren.fidelity.data.AccountExpiredException
import it.garvaren.fidelity.data.FidelityRepository
import it.garvaren.fidelity.data.SessionPreferences
import it.garvaren.fidelity.data.model.TesseraCartacea
import it.garvaren.fidelity.util.SmsHelper
import it.garvaren.fidelity.util.WhatsAppHelper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * AndroidViewModel is used so the application context is available to SessionPreferences and to
 * the SMS sending job.
 */
class FidelityViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SessionPreferences(application)
    internal val repository = FidelityRepository()

    /**
     * Initial state is built from preferences on the constructing thread, so a stored session,
     * remembered credentials and saved SMS defaults are visible from the first collected value.
     */
    internal val _uiState = MutableStateFlow(
        run {
            val session = prefs.getSession()
            MainUiState(
                serverUrl = prefs.getServerUrl(),
                rememberedEmail = prefs.getRememberedEmail(),
                rememberedPassword = prefs.getRememberedPassword(),
                rememberCredentialsEnabled = prefs.isRememberCredentialsEnabled(),
                session = session,
                senderName = session?.name.orEmpty().let { prefs.getSenderName(it) },
                defaultSmsBatchSize = prefs.getDefaultSmsBatchSize(),
                defaultSmsDelayMinutes = prefs.getDefaultSmsDelayMinutes()
            )
        }
    )
    /**
     * Read-only view for the UI; all writes go through the methods below and the SMS sending job
     * that startBulkSmsSending runs.
     */
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    /**
     * At most one SMS sending coroutine is tracked here. startBulkSmsSending cancels the previous
     * one, and close, stop and reset cancel it and clear the reference.
     */
    private var smsBatchJob: Job? = null

    init {
        // A session restored from preferences triggers an immediate card fetch without asking for
        // credentials again.
        if (_uiState.value.session != null) loadTessere()
    }

    /**
     * login and logout overwrite serverUrl with DEFAULT_SERVER_URL, so a value set here only lasts
     * until one of them runs.
     */
    fun updateServerUrl(url: String) = _uiState.update { it.copy(serverUrl = url) }

    fun navigateTo(screen: AppScreen) = _uiState.update { it.copy(currentScreen = screen) }

    fun saveSettings(senderName: String, batchSize: String, delayMinutes: String) {
        val currentSession = _uiState.value.session
        val fallback = currentSession?.name.orEmpty()
        // A blank sender name falls back to the session name, or to an empty string when there is
        // no session.
        val cleanSender = senderName.trim().ifBlank { fallback }
        // Only digits are kept, so "1 5x" becomes "15". An empty result becomes "10" for the batch
        // and "1" for the delay, but "0" is kept as it is.
        val cleanBatch = batchSize.filter { it.isDigit() }.ifBlank { "10" }
        val cleanDelay = delayMinutes.filter { it.isDigit() }.ifBlank { "1" }

        // Settings are persisted before the state update, so what is shown always matches what was
        // stored.
        prefs.saveSettings(cleanSender, cleanBatch, cleanDelay)

        _uiState.update {
            it.copy(
                senderName = cleanSender,
                defaultSmsBatchSize = cleanBatch,
                defaultSmsDelayMinutes = cleanDelay
            )
        }
    }

    fun clearError() = _uiState.update { it.copy(errorMessage = null) }

    fun login(email: String, password: String, remember: Boolean) {
        // The request always targets the constant URL, whatever serverUrl currently holds in
        // state.
        val cleanServerUrl = DEFAULT_SERVER_URL
        val cleanEmailOrEntityCode = email.trim()

        // Remembered credentials are written or cleared before the request is made, so they change
        // even if this login fails.
        if (remember) {
            prefs.saveRememberedCredentials(cleanEmailOrEntityCode, password)
        } else {
            prefs.clearRememberedCredentials()
        }

        val updatedRememberedEmail = if (remember) cleanEmailOrEntityCode else ""
        val updatedRememberedPassword = if (remember) password else ""

        // The previous error and renew link are cleared and isLoading is raised before the
        // coroutine starts, so the UI shows progress at once.
        _uiState.update {
            it.copy(
                serverUrl = cleanServerUrl,
                rememberedEmail = updatedRememberedEmail,
                rememberedPassword = updatedRememberedPassword,
                rememberCredentialsEnabled = remember,
                isLoading = true,
                errorMessage = null,
                renewUrl = null
            )
        }

        viewModelScope.launch {
            // The repository returns a Result, and fold routes it to exactly one of the two
            // branches below.
            repository.login(cleanServerUrl, cleanEmailOrEntityCode, password).fold(
                onSuccess = { session ->
                    prefs.saveSession(session)
                    _uiState.update {
                        // The sender name is re-read for this session's name, and the SMS
                        // defaults with it, because logout dropped them from the state.
                        it.copy(
                            session = session,
                            isLoading = false,
                            errorMessage = null,
                            renewUrl = null,
                            senderName = prefs.getSenderName(session.name),
                            defaultSmsBatchSize = prefs.getDefaultSmsBatchSize(),
                            defaultSmsDelayMinutes = prefs.getDefaultSmsDelayMinutes()
                        )
                    }
                    loadTessere()
                },
                onFailure = { error ->
                    _uiState.update {
                        // renewUrl is set only for AccountExpiredException; any other failure
                        // leaves it null and shows only the message.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message,
                            renewUrl = (error as? AccountExpiredException)?.renewUrl
                        )
                    }
                }
            )
        }
    }

    fun logout() {
        // Only the session is cleared. Remembered credentials survive, so the login form can stay
        // prefilled.
        prefs.clearSession()
        // The state is replaced wholesale, which drops cards, selection, filters and both bulk
        // states. The sender name and SMS defaults are not passed, so they take whatever defaults
        // MainUiState declares.
        _uiState.value = MainUiState(
            serverUrl = DEFAULT_SERVER_URL,
            rememberedEmail = prefs.getRememberedEmail(),
            rememberedPassword = prefs.getRememberedPassword(),
            rememberCredentialsEnabled = prefs.isRememberCredentialsEnabled(),
            session = null
        )
    }

    fun loadTessere() {
        // Without a session there is nothing to fetch, and the call returns without touching
        // isLoading.
        val session = _uiState.value.session ?: return
        // The URL is captured before launching, so a later change to serverUrl does not affect
        // this request.
        val url = _uiState.value.serverUrl
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            repository.getTessereCartacee(url, session).fold(
                onSuccess = { tessere ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            tessere = tessere,
                            selectedIds = it.selectedIds.intersect(tessere.map { t -> t.id }.toSet())
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update { it.copy(isLoading = false, errorMessage = error.message) }
                }
            )
        }
    }

    fun updateSearchQuery(query: String) = _uiState.update { it.copy(searchQuery = query) }

    fun toggleOnlyWithPhone() = _uiState.update { it.copy(onlyWithPhone = !it.onlyWithPhone) }

    fun setSortOrder(order: SortOrder) = _uiState.update { it.copy(sortOrder = order) }

    fun toggleSelection(id: Int) {
        _uiState.update { state ->
            val current = state.selectedIds.toMutableSet()
            // add returns false when the id is already present, so one call toggles the id in
            // either direction.
            if (!current.add(id)) current.remove(id)
            state.copy(selectedIds = current)
        }
    }

    fun selectAllFiltered() {
        _uiState.update { state ->
            val allIds = state.filteredTessere.map { it.id }.toSet()
            // If every visible id is already selected, the visible ones are removed; otherwise
            // they are added. Selected ids outside the current filter are kept either way. An
            // empty filtered list counts as not all selected, and adding an empty set changes
            // nothing.
            val allSelected = allIds.isNotEmpty() && state.selectedIds.containsAll(allIds)
            state.copy(selectedIds = if (allSelected) state.selectedIds - allIds else state.selectedIds + allIds)
        }
    }

    fun openWhatsAppComposerForSelected() {
        val state = _uiState.value
        // Recipients come from the full card list, not the filtered one, so selected cards hidden
        // by the current search or filter are still included.
        val recipients = state.tessere
            .filter { it.id in state.selectedIds && WhatsAppHelper.normalizePhoneForWhatsApp(it.telefono) != null }

        if (recipients.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Nessuna tessera selezionata ha un numero di telefono valido.") }
            return
        }
        openBulkScreen(recipients)
    }

    fun openWhatsAppComposerForAll() {
        val state = _uiState.value
        // Unlike the selected variant, this uses the filtered and sorted list exactly as shown.
        val recipients = state.filteredTessere
            .filter { WhatsAppHelper.normalizePhoneForWhatsApp(it.telefono) != null }

        if (recipients.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Nessuna tessera nell'elenco ha un numero di telefono valido.") }
            return
        }
        openBulkScreen(recipients)
    }

    fun openWhatsAppComposerForSingle(tessera: TesseraCartacea) {
        // A single card without a usable number produces an error message naming its card number,
        // and no screen opens.
        if (WhatsAppHelper.normalizePhoneForWhatsApp(tessera.telefono) == null) {
            _uiState.update { it.copy(errorMessage = "La tessera ${tessera.numeroTessera} non ha un telefono valido.") }
            return
        }
        openBulkScreen(listOf(tessera))
    }

    /**
     * Every entry point funnels here once at least one recipient has a phone number that
     * normalizes.
     */
    private fun openBulkScreen(recipients: List<TesseraCartacea>) {
        // The template choice and text are kept from a bulk screen that is still open. After
        // closeBulkScreen the state is null, so the next screen starts from VOLANTINO.
        val existing = _uiState.value.bulkState
        _uiState.update { state ->
            state.copy(
                bulkState = BulkWhatsAppState(
                    recipients = recipients.map { BulkRecipient(tessera = it) },
                    currentIndex = 0,
                    selectedTemplate = existing?.selectedTemplate ?: MessageTemplateType.VOLANTINO,
                    messageTemplate = existing?.messageTemplate ?: MessageTemplateType.VOLANTINO.defaultBody
                )
            )
        }
    }

    fun closeBulkScreen() = _uiState.update { it.copy(bulkState = null) }

    fun selectWhatsAppTemplate(template: MessageTemplateType) {
        _uiState.update { state ->
            state.bulkState?.let { bulk ->
                val text = if (template == MessageTemplateType.PERSONALIZZATO) "" else template.defaultBody
                state.copy(
                    bulkState = bulk.copy(
                        selectedTemplate = template,
                        messageTemplate = text
                    )
                )
            } ?: state
        }
    }

    fun updateBulkMessageTemplate(text: String) {
        _uiState.update { state ->
            state.bulkState?.let { bulk ->
                val matchingTemplate = MessageTemplateType.entries.firstOrNull {
                    it != MessageTemplateType.PERSONALIZZATO && it.defaultBody == text
                } ?: MessageTemplateType.PERSONALIZZATO

                state.copy(
                    bulkState = bulk.copy(
                        selectedTemplate = matchingTemplate,
                        messageTemplate = text
                    )
                )
            } ?: state
        }
    }

    fun appendPlaceholder(placeholder: String) {
        _uiState.update { state ->
            state.bulkState?.let { bulk ->
                val separator = if (bulk.messageTemplate.isEmpty()) "" else if (bulk.messageTemplate.endsWith(" ")) "" else " "
                state.copy(bulkState = bulk.copy(messageTemplate = bulk.messageTemplate + separator + placeholder))
            } ?: state
        }
    }

    /**
     * The ?.copy leaves bulkState null when no WhatsApp screen is open, so an attachment picked
     * then is dropped.
     */
    fun setBulkAttachment(uri: Uri, name: String, mimeType: String?) {
        _uiState.update { state ->
            state.copy(
                bulkState = state.bulkState?.copy(
                    attachmentUri = uri,
                    attachmentName = name,
                    attachmentMimeType = mimeType
                )
            )
        }
    }

    fun clearBulkAttachment() {
        _uiState.update { state ->
            state.copy(
                bulkState = state.bulkState?.copy(
                    attachmentUri = null,
                    attachmentName = null,
                    attachmentMimeType = null
                )
            )
        }
    }

    /**
     * The current recipient gets the given status, then the cursor moves to the first PENDING
     * recipient anywhere in the list, not necessarily the one after it.
     */
    fun markCurrentAndAdvance(status: RecipientSendStatus) {
        _uiState.update { state ->
            val bulk = state.bulkState ?: return@update state
            val updated = bulk.recipients.mapIndexed { i, r ->
                if (i == bulk.currentIndex) r.copy(status = status) else r
            }
            val nextPending = updated.indexOfFirst { it.status == RecipientSendStatus.PENDING }
            state.copy(
                bulkState = bulk.copy(
                    recipients = updated,
                    currentIndex = (if (nextPending == -1) updated.lastIndex else nextPending).coerceAtLeast(0)
                )
            )
        }
    }

    /**
     * Marks the recipient at index as sent, for example when a send is confirmed outside the
     * current position.
     */
    fun markRecipientSent(index: Int) {
        _uiState.update { state ->
            val bulk = state.bulkState ?: return@update state
            val updated = bulk.recipients.mapIndexed { i, r ->
                if (i == index) r.copy(status = RecipientSendStatus.SENT) else r
            }
            val nextPending = updated.indexOfFirst { it.status == RecipientSendStatus.PENDING }
            state.copy(
                bulkState = bulk.copy(
                    recipients = updated,
                    currentIndex = if (nextPending != -1) nextPending else bulk.currentIndex
                )
            )
        }
    }

    /**
     * All recipients go back to PENDING and the cursor returns to the start; template, text and
     * attachment are untouched.
     */
    fun resetBulkQueue() {
        _uiState.update { state ->
            val bulk = state.bulkState ?: return@update state
            state.copy(
                bulkState = bulk.copy(
                    currentIndex = 0,
                    recipients = bulk.recipients.map { it.copy(status = RecipientSendStatus.PENDING) }
                )
            )
        }
    }

    fun openBulkSmsForSelected() {
        val state = _uiState.value
        val candidates = state.tessere.filter {
            // As with WhatsApp, candidates come from the full card list and must have a number
            // that SmsHelper can normalize.
            it.id in state.selectedIds && SmsHelper.normalizePhoneForSms(it.telefono) != null
        }
        if (candidates.isEmpty()) {
            _uiState.update { it.copy(errorMessage = "Nessuna tessera selezionata ha un numero di telefono valido per SMS.") }
            return
        }
        // Template, message and landing fields carry over from an SMS screen still open. Batch
        // size and delay are always reset to the saved defaults.
        val existing = state.bulkSmsState
        _uiState.update {
            it.copy(
                bulkSmsState = BulkSmsState(
                    recipients = candidates.map { BulkRecipient(it) },
                    selectedTemplate = existing?.selectedTemplate ?: MessageTemplateType.VOLANTINO,
                    messageTemplate = existing?.messageTemplate ?: MessageTemplateType.VOLANTINO.defaultBody,
                    landingTitle = existing?.landingTitle ?: MessageTemplateType.VOLANTINO.landingTitle,
                    landingBody = existing?.landingBody ?: MessageTemplateType.VOLANTINO.landingBody,
                    smsBatchSize = state.defaultSmsBatchSize,
                    smsDelayMinutes = state.defaultSmsDelayMinutes
                )
            )
        }
    }

    fun selectSmsTemplate(template: MessageTemplateType) {
        _uiState.update { state ->
            state.bulkSmsState?.let { sms ->
                val isLanding = sms.smsMode == SmsMode.LANDING_PAGE
                // The default text depends on the current mode: landing mode uses the template's
                // SMS landing text, otherwise its plain body.
                val defaultText = if (isLanding) template.smsLandingText else template.defaultBody
                // PERSONALIZZATO blanks the message and both landing fields, while built-in
                // templates refill all three.
                if (template == MessageTemplateType.PERSONALIZZATO) {
                    state.copy(
                        bulkSmsState = sms.copy(
                            selectedTemplate = template,
                            messageTemplate = "",
                            landingTitle = "",
                            landingBody = ""
                        )
                    )
                } else {
                    state.copy(
                        bulkSmsState = sms.copy(
                            selectedTemplate = template,
                            messageTemplate = defaultText,
                            landingTitle = template.landingTitle,
                            landingBody = template.landingBody
                        )
                    )
                }
            } ?: state
        }
    }

    fun closeBulkSmsScreen() {
        // Any running send job is cancelled before the SMS state is dropped.
        smsBatchJob?.cancel()
        smsBatchJob = null
        _uiState.update { it.copy(bulkSmsState = null) }
    }

    fun updateSmsTemplate(text: String) {
        _uiState.update { state ->
            state.bulkSmsState?.let { sms ->
                val matchingTemplate = MessageTemplateType.entries.firstOrNull {
                    // Either of a template's two texts counts as a match, so switching modes does
                    // not by itself turn the selection into PERSONALIZZATO.
                    it != MessageTemplateType.PERSONALIZZATO &&
                            (it.defaultBody == text || it.smsLandingText == text)
                } ?: MessageTemplateType.PERSONALIZZATO

                state.copy(
                    bulkSmsState = sms.copy(
                        selectedTemplate = matchingTemplate,
                        messageTemplate = text
                    )
                )
            } ?: state
        }
    }

    fun appendSmsPlaceholder(placeholder: String) {
        _uiState.update { state ->
            state.bulkSmsState?.let { sms ->
                val sep = if (sms.messageTemplate.isEmpty()) "" else if (sms.messageTemplate.endsWith(" ")) "" else " "
                state.copy(bulkSmsState = sms.copy(messageTemplate = sms.messageTemplate + sep + placeholder))
            } ?: state
        }
    }

    fun updateSmsBatchSize(value: String) {
        // Non-digits are stripped, but an empty result is stored as is; no default is applied
        // here, unlike saveSettings.
        val clean = value.filter { it.isDigit() }
        _uiState.update { state ->
            state.copy(bulkSmsState = state.bulkSmsState?.copy(smsBatchSize = clean))
        }
    }

    fun updateSmsDelayMinutes(value: String) {
        val clean = value.filter { it.isDigit() }
        _uiState.update { state ->
            state.copy(bulkSmsState = state.bulkSmsState?.copy(smsDelayMinutes = clean))
        }
    }

    fun setSmsMode(mode: SmsMode) {
        _uiState.update { state ->
            state.bulkSmsState?.let { sms ->
                val newText = when {
                    // Custom text is never overwritten by a mode switch. Built-in templates swap
                    // to the variant for the new mode; for example, VOLANTINO in LANDING_PAGE mode
                    // gets its smsLandingText.
                    sms.selectedTemplate == MessageTemplateType.PERSONALIZZATO -> sms.messageTemplate
                    mode == SmsMode.LANDING_PAGE -> sms.selectedTemplate.smsLandingText
                    else -> sms.selectedTemplate.defaultBody
                }
                state.copy(bulkSmsState = sms.copy(smsMode = mode, messageTemplate = newText))
            } ?: state
        }
    }

    fun updateLandingTitle(title: String) {
        _uiState.update { state ->
            state.copy(bulkSmsState = state.bulkSmsState?.copy(landingTitle = title))
        }
    }

    fun updateLandingBody(body: String) {
        _uiState.update { state ->
            state.copy(bulkSmsState = state.bulkSmsState?.copy(landingBody = body))
        }
    }

    /**
     * Stored only while an SMS screen is open; otherwise bulkSmsState stays null.
     */
    fun setLandingAttachment(uri: Uri, name: String, mimeType: String?) {
        _uiState.update { state ->
            state.copy(
                bulkSmsState = state.bulkSmsState?.copy(
                    landingAttachmentUri = uri,
                    landingAttachmentName = name,
                    landingAttachmentMimeType = mimeType
                )
            )
        }
    }

    fun clearLandingAttachment() {
        _uiState.update { state ->
            state.copy(
                bulkSmsState = state.bulkSmsState?.copy(
                    landingAttachmentUri = null,
                    landingAttachmentName = null,
                    landingAttachmentMimeType = null
                )
            )
        }
    }

    fun startBulkSmsSending() {
        val sms = _uiState.value.bulkSmsState ?: return
        // Starting is ignored while a run is marked active or when the message is blank.
        if (sms.isRunning || sms.messageTemplate.isBlank()) return
        // Landing mode needs at least a title or a body. If both are blank, a status message is
        // shown instead of starting.
        if (sms.smsMode == SmsMode.LANDING_PAGE &&
            sms.landingTitle.isBlank() && sms.landingBody.isBlank()
        ) {
            _uiState.update {
                it.copy(bulkSmsState = it.bulkSmsState?.copy(statusMessage = "Inserisci titolo o contenuto per la Landing Page."))
            }
            return
        }

        // An unparseable value falls back to 10 and zero becomes 1, so chunked never gets a size
        // below 1. The delay falls back to 0 and is never negative.
        val batchSize = (sms.smsBatchSize.toIntOrNull() ?: 10).coerceAtLeast(1)
        val delayMinutes = (sms.smsDelayMinutes.toIntOrNull() ?: 0).coerceAtLeast(0)

        // Only PENDING recipients are queued, so starting again after a stop skips recipients
        // already handled.
        val pendingIndices = sms.recipients.indices.filter {
            sms.recipients[it].status == RecipientSendStatus.PENDING
        }
        if (pendingIndices.isEmpty()) return

        // For example, 23 pending recipients with a batch size of 10 give batches of 10, 10 and 3,
        // so totalBatches is 3.
        val batches = pendingIndices.chunked(batchSize)
        val totalBatches = batches.size

        // The application context is passed rather than an Activity, so the job does not hold a
        // screen that may be destroyed.
        val context = getApplication<Application>().applicationContext
        val session = _uiState.value.session
        val serverUrl = _uiState.value.serverUrl

        // Any earlier job is cancelled before the new one is stored, so two runs never share the
        // reference.
        smsBatchJob?.cancel()
        // Launched in viewModelScope, so the job is also cancelled when the ViewModel is cleared.
        smsBatchJob = viewModelScope.launch {
            // The SMS state, session and URL are the values captured above at start time; the
            // sending runs as an extension of this ViewModel.
            runBulkSmsSending(
                currentSms = sms,
                session = session,
                appContext = context,
                pendingIndices = pendingIndices,
                serverUrl = serverUrl,
                batches = batches,
                totalBatches = totalBatches,
                delayMinutes = delayMinutes
            )
        }
    }

    fun stopBulkSmsSending() {
        smsBatchJob?.cancel()
        smsBatchJob = null
        // Besides cancelling, the state is marked stopped and the countdown zeroed, with a status
        // message for the user.
        _uiState.update {
            it.copy(
                bulkSmsState = it.bulkSmsState?.copy(
                    isRunning = false,
                    secondsUntilNextBatch = 0,
                    statusMessage = "Invio interrotto dall'utente."
                )
            )
        }
    }

    fun resetBulkSmsQueue() {
        smsBatchJob?.cancel()
        smsBatchJob = null
        // A full reset also clears batch counters, per-recipient errors and the status message, on
        // top of returning every recipient to PENDING.
        _uiState.update { state ->
            state.bulkSmsState?.let { sms ->
                state.copy(
                    bulkSmsState = sms.copy(
                        isRunning = false,
                        currentBatch = 0,
                        totalBatches = 0,
                        secondsUntilNextBatch = 0,
                        recipients = sms.recipients.map {
                            it.copy(status = RecipientSendStatus.PENDING, failureReason = null)
                        },
                        statusMessage = null
                    )
                )
            } ?: state
        }
    }

    companion object {
        /**
         * Shared by login and logout, which both force serverUrl back to this value.
         */
        private const val DEFAULT_SERVER_URL = SessionPreferences.DEFAULT_SERVER_URL
    }
}
