package unnamed;

/**
 * A ReferenceTask that rejects a JS Engine reference when run.
 */
public final class RejectReferenceTask implements ReferenceTask {
    /**
     * The JS Engine reference that should be rejected.
     */
    public final JsEngineReference reference;

    /**
     * Instantiates a new RejectReferenceTask for the specified JS Engine and reference.
     */
    public RejectReferenceTask(final JsEngine engine, final JsEngineReference reference) {
        this.reference = reference;
    }

    @Override
    public final void run() {
        // The log comes before reject, so the entry is written even if reject throws.
        Logger.log("Rejecting reference for JS Engine.");
        reference.reject();
    }
}
