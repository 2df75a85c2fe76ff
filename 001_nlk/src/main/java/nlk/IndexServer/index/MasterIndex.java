package nlk.IndexServer.index;

/**
 * The merged index of all places (ISIndex.mergeIndices writes it); no state is kept here yet.
 */
public class MasterIndex {
}
