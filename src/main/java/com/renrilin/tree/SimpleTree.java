package com.renrilin.tree;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A straightforward non-persistent tree.
 *
 * This tree guards access to its vertices with a {@link ReadWriteLock}.
 *
 * @param <V> the type of the value stored at each vertex.
 *
 * @see Builder
 */
public class SimpleTree<V> implements Tree<V> {

    private static Logger log = LoggerFactory.getLogger(SimpleTree.class);

    /**
     * Lookup table of the tree's vertices.
     */
    protected TIntObjectMap<Vertex<V>> vertices;

    /**
     * The single source/root vertex. Initialized when passed in edges/transitions are parsed to build the tree.
     * <p/>
     * Multiple root nodes are not allowed.
     */
    protected Vertex<V> root;

    /**
     * A lock to guard access to the datastructure.
     */
    protected ReadWriteLock lock;

    protected SimpleTree(Set<Pair<Integer, Integer>> edges) throws Exception {
        vertices = new TIntObjectHashMap<Vertex<V>>();
        lock = new ReentrantReadWriteLock();
        for (Pair<Integer, Integer> edgeData : edges) {
            Integer parent = edgeData.getOne();
            Integer id = edgeData.getTwo();
            // assume that whenever we see an edge without a parent,
            // it indicates the root node.
            if (parent == null && root == null) {
                root = getOrCreateVertex(-1);
            }

            if (id == null) {
                throw new TreeException("Input record contained null vertex ID, ignoring");
            }

            // A vertex seen again in a later edge is reused. An id given two parents is listed as
            // a child of both, and validate then rejects the tree by its counts.
            Vertex parentVertex = parent == null ? root : getOrCreateVertex(parent);
            Vertex childVertex = getOrCreateVertex(id);

            childVertex.setParent(parentVertex);
            parentVertex.addChild(childVertex);

        }

    }

    public boolean containsVertex(int id) {
        lock.readLock().lock();
        try {
            return vertices.containsKey(id);
        } finally {
            lock.readLock().unlock();
        }
    }

    public void addVertex(int id, V data, Integer parent) throws TreeException {
        lock.writeLock().lock();
        try {
            if (vertices.containsKey(id)) {
                throw new TreeException("Tree already contains a vertex with ID " + id);
            }

            // A parentless vertex becomes the root, which is only allowed while the tree has none.
            if (parent == null) {
                if (root != null) {
                    throw new TreeException("Cannot add vertex with empty parent"
                                           + " to non-empty tree");
                }
                // we are our own root node
                Vertex vertex = new Vertex<V>(id, data);
                vertices.put(id, vertex);
                root = vertex;
                return;
            }

            assert parent != null;
            if (parent == id) {
                throw new TreeException("Request to create vertex with parent ID of itself");
            }

            if (!vertices.containsKey(parent)) {
                throw new TreeException("Requested parent vertex ID " + parent
                                            + " could not be found");
            }

            Vertex vertex = new Vertex<V>(id, data);

            if (parent != null) {
                Vertex parentVertex = getVertex(parent);
                vertex.setParent(parentVertex);
                parentVertex.addChild(vertex);
            }

            // The vertex enters the map only after every check has passed, so a rejected call
            // leaves the tree unchanged.
            vertices.put(id, vertex);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void moveVertex(int id, int parent) throws TreeException {
        lock.writeLock().lock();
        try {
            if (!vertices.containsKey(id)) {
                throw new TreeException("Request to move vertex that is not in tree");
            }

            if (!vertices.containsKey(parent)) {
                throw new TreeException("Request to move vertex to a parent vertex that is not in tree");
            }

            Vertex vertex = getVertex(id);
            Vertex parentVertex = getVertex(parent);
            Vertex oldParentVertex = vertex.getParent();

            for (Vertex ancestor = parentVertex; ancestor != null; ancestor = ancestor.getParent()) {
                if (ancestor == vertex) {
                    throw new TreeException("Request to move vertex under itself or one of its descendants");
                }
            }

            if (oldParentVertex != null) {
                // Detaching from the old parent before attaching keeps the vertex in exactly one
                // child list.
                oldParentVertex.removeChild(vertex);
            }

            vertex.setParent(parentVertex);
            parentVertex.addChild(vertex);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void updateVertex(int id, V data) throws TreeException {
        lock.writeLock().lock();
        try {
            Vertex<V> v = getVertex(id);

            if (v == null) {
                throw new TreeException("Vertex with ID " + id + " not in tree");
            }

            v.setData(data);
        } finally {
            lock.writeLock().unlock();
        }

    }

    public void removeVertex(int id) throws TreeException {
        lock.writeLock().lock();
        try {
            Vertex<V> v = getVertex(id);

            if (v == null) {
                throw new TreeException("Vertex with ID " + id + " not in tree");
            }

            Vertex<V> parent = v.getParent();

            // Detaching from the parent first keeps the parent's child list from naming a vertex
            // that is about to leave the map.
            if (parent != null) {
                parent.removeChild(v);
            }

            if (v == root) {
                root = null;
            }

            // remove the vertex and all its descendants, each after its children
            visitDepthFirst(id, new DescendingTreeVisitor<V>() {

                public void preChildVisit(int id, V data) {
                // nothing
                }

                public void postChildVisit(int id, V data) {
                    // Removal runs in post-order, so each vertex leaves the map only after all of
                    // its descendants. The walk follows child lists rather than the map, so
                    // removing map entries does not disturb it.
                    vertices.remove(id);
                }

            });
        } finally {
            lock.writeLock().unlock();
        }

    }

    public V getVertexValue(int id) throws TreeException {
        lock.readLock().lock();
        try {
            Vertex<V> v = getVertex(id);
            if (v == null) {
                throw new TreeException("Vertex with ID " + id + " not in tree");
            }
            return v.getData();
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Visits the vertex with the given ID and then each of its ancestors up to the root.
     */
    public synchronized void visitAscending(int id,
                                            AscendingTreeVisitor<? super V> visitor) throws VertexNotFoundException {
        Vertex<V> start = getVertex(id);
        if (start == null) {
            throw new VertexNotFoundException("Unable to find vertex for input ID: " + id);
        }
        visitAscendingInternal(start, new WrappedAscendingTreeVisitor(visitor));
    }

    public void visitDepthFirst(DescendingTreeVisitor<? super V> visitor) {
        visitDepthFirstInternal(new WrappedDescendingTreeVisitor(visitor));
    }

    public void visitDepthFirst(int id, DescendingTreeVisitor<? super V> visitor) throws VertexNotFoundException {
        Vertex<V> start = getVertex(id);
        if (start == null) {
            throw new VertexNotFoundException("Unable to find vertex for input ID: " + id);
        }
        visitDepthFirstInternal(start, new WrappedDescendingTreeVisitor(visitor));
    }

    /**
     * Returns the data associated with this tree's root vertex.
     *
     * @return null if the tree is empty, or the data associated with the root vertex.
     */
    protected V getRootData() {
        return root == null ? null : root.getData();
    }

    public Integer getVertexParentID(int id) throws TreeException {
        lock.readLock().lock();
        try {
            Vertex<V> v = getVertex(id);
            if (v == null) {
                throw new TreeException("Couldn't find vertex with input ID");
            }

            Vertex<V> parent = v.getParent();

            return parent == null ? null : parent.getId();
        } finally {
            lock.readLock().unlock();
        }

    }

    public List<Integer> getVertexChildrenIDs(int id) throws TreeException {
        lock.readLock().lock();
        try {
            Vertex<V> v = getVertex(id);
            if (v == null) {
                throw new TreeException("Couldn't find vertex with input ID");
            }

            // Collections2.transform is a lazy view, and copying into a new list fixes the IDs at call
            // time.
            return Lists.newLinkedList(Collections2.transform(v.getChildren(), new Function<Vertex, Integer>() {

                public Integer apply(Vertex arg) {
                    return arg.getId();
                }
            }));
        } finally {
            lock.readLock().unlock();
        }

    }

    /**
     * Ensure that the tree is well-formed and return the root vertex.
     */
    protected synchronized Vertex<V> validate() throws MalformedTreeException {
        List<Vertex> nullParents = new LinkedList<Vertex>();
        int childCount = 0;
        // A well-formed tree has exactly one parentless vertex and n-1 child links in total. For
        // edges (1,2),(1,3) that is vertex 1 alone without a parent, and 2 children for 3
        // vertices.
        for (int key : vertices.keys()) {
            Vertex tmp = getVertex(key);
            if (tmp.getParent() == null) {
                nullParents.add(tmp);
            }
            childCount += tmp.getChildren().size();
        }

        if (nullParents.size() != 1) {
            // An empty map is the only case accepted without a parentless vertex. A nonempty map
            // where every vertex has a parent, as in a cycle, is rejected.
            if (nullParents.size() == 0 && vertices.size() == 0) {
                // allow for empty trees
                return null;
            }

            throw new MalformedTreeException("Observed " + nullParents.size()
                                                 + " nodes with a null parent."
                                                 + " Well-formed tree should have exactly one null parent");
        }

        if (childCount != vertices.size() - 1) {
            throw new MalformedTreeException("Observed " + childCount + " children for a tree with "
                                                 + vertices.size() + " vertices");
        }

        Set<Integer> reached = new HashSet<Integer>();
        List<Vertex> pending = new LinkedList<Vertex>(nullParents);
        while (!pending.isEmpty()) {
            Vertex next = pending.remove(0);
            if (reached.add(next.getId())) {
                pending.addAll(next.getChildren());
            }
        }

        if (reached.size() != vertices.size()) {
            throw new MalformedTreeException("Observed " + reached.size() + " vertices reachable from the root"
                                                 + " of a tree with " + vertices.size() + " vertices");
        }

        return nullParents.get(0);
    }

    public Set<Pair<Integer, Integer>> getEdges() {
        if (root == null) {
            return ImmutableSet.copyOf(new HashSet<Pair<Integer, Integer>>());
        }

        EdgeGatheringVisitor visitor = new EdgeGatheringVisitor();
        visitDepthFirstInternal(root, visitor);
        return visitor.getEdges();
    }

    /**
     * Get the Vertex for a given ID, or null if the Vertex is not part of the Tree.
     *
     * @param id the ID of a vertex to look up
     * @return the vertex for the given ID, or null.
     */
    protected Vertex<V> getVertex(int id) {
        return vertices.get(id);
    }

    protected Vertex<V> getOrCreateVertex(int id) {
        return getOrCreateVertex(id, null);
    }

    protected Vertex<V> getOrCreateVertex(int id, Vertex parent) {
        Vertex v = getVertex(id);
        // An existing vertex is returned unchanged. The parent argument only applies to a newly
        // created one.
        if (v != null) {
            return v;
        }
        v = new Vertex<V>(id, null);
        if (parent != null) {
            v.setParent(parent);
            parent.addChild(v);
        }
        vertices.put(id, v);
        return v;
    }

    /**
     * Visit a vertex and its ancestors, from the bottom-up.
     *
     * @param vertex the vertex to begin visiting at.
     * @param visitor a visitor
     */
    protected void visitAscendingInternal(Vertex<V> vertex, InternalAscendingVisitor<V> visitor) {
        lock.readLock().lock();
        try {
            // Walks parent links upward and stops after the root, whose parent is null.
            while (vertex != null) {
                visitor.visit(vertex);
                vertex = vertex.getParent();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Visit the tree from top to bottom using a depth-first search starting at
     * the root vertex.
     */
    protected void visitDepthFirstInternal(InternalDescendingVisitor<V> visitor) {
        if (root == null) {
            // allow for empty trees
            return;
        }
        visitDepthFirstInternal(root, visitor);
    }

    /**
     * Visit the vertex and its descendants using a depth-first-search algorithm.
     *
     * @param v the vertex to be visited.
     * @param visitor the visitor
     */
    protected void visitDepthFirstInternal(Vertex<V> v, InternalDescendingVisitor<V> visitor) {
        // The read lock is reentrant and is taken once per level of recursion. Each level releases
        // its own hold, so the count returns to where it was when the walk ends.
        lock.readLock().lock();
        try {
            visitor.preChildVisit(v);
            for (Vertex<V> child : v.getChildren()) {
                visitDepthFirstInternal(child, visitor);
            }
            visitor.postChildVisit(v);
        } finally {
            lock.readLock().unlock();
        }
    }


    /**
     * Generic class to construct and validate a tree.
     */
    public static class Builder<V> {

        private final Set<Pair<Integer, Integer>> edges;

        public Builder() {
            // Insertion order is kept, so vertices are created in the order their edges were
            // added.
            edges = new LinkedHashSet<Pair<Integer, Integer>>();
        }

        public Builder edge(int source, int sink) {
            edges.add(new Pair<Integer, Integer>(source, sink));
            return this;
        }

        public Builder edge(Pair<Integer, Integer> edge) {
            edges.add(edge);
            return this;
        }

        public Builder edges(Collection<Pair<Integer, Integer>> edges) {
            this.edges.addAll(edges);
            return this;
        }

        public SimpleTree<V> build() throws TreeException {
            try {
                SimpleTree<V> rv = new SimpleTree<V>(edges);
                // The root found by validate replaces whatever the constructor set, so a built
                // tree's root is always its single parentless vertex.
                rv.root = rv.validate();
                return rv;
            } catch (MalformedTreeException mte) {
                throw mte;
            } catch (Exception e) {
                throw new TreeException("Exception building DigestTree", e);
            }
        }

    }

    /**
     * Data object representing a single node in the tree. Vertices point to a single parent and may have an
     * arbitrary number of children.
     */
    protected static class Vertex<T> {

        private int id;

        private T data;

        /**
         * Encapsulates all other vertices with an edge out from this vertex.
         */
        private CopyOnWriteArrayList<Vertex<T>> children;

        /**
         * Encapsulates the vertex with an edge in to this vertex. This may be null if this is the root vertex.
         * Otherwise assume every vertex has exactly one parent.
         */
        private Vertex<T> parent;

        protected Vertex(int id, T data) {
            children = new CopyOnWriteArrayList<Vertex<T>>();
            this.id = id;
            this.data = data;
        }

        public int getId() {
            return id;
        }

        public T getData() {
            return data;
        }

        public void setData(T data) {
            this.data = data;
        }

        public Vertex getParent() {
            return parent;
        }

        public void setParent(Vertex parent) {
            this.parent = parent;
        }

        public List<Vertex<T>> getChildren() {
            // Callers get an immutable snapshot, so traversals can keep iterating while children
            // are added or removed.
            return ImmutableList.copyOf(children);
        }

        public void addChild(Vertex v) {
            children.add(v);
        }

        public void removeChild(Vertex v) {
            // CopyOnWriteArrayList.remove matches by equals, which here compares id and data only,
            // not parent or children.
            children.remove(v);
        }

        /**
         * Hash and equality use id and data only. Parent and children are left out, so comparing
         * vertices never walks the tree.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((data == null) ? 0 : data.hashCode());
            result = prime * result + id;
            return result;
        }


        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            Vertex other = (Vertex) obj;
            if (data == null) {
                if (other.data != null) return false;
            } else if (!data.equals(other.data)) return false;
            if (id != other.id) return false;
            return true;
        }

        @Override
        public String toString() {
            return "Vertex [id=" + id + ", parent=" + (parent == null ? "null" : parent.getId()) + "]";
        }

    }

    /**
     * Wraps a {@link AscendingTreeVisitor}
     *
     * @param <T>
     */
    protected static class WrappedAscendingTreeVisitor<T> implements InternalAscendingVisitor<T> {

        private AscendingTreeVisitor<T> visitor;

        protected WrappedAscendingTreeVisitor(AscendingTreeVisitor<T> arg) {
            visitor = arg;
        }

        /**
         * Visitors see only the id and data, never the Vertex itself.
         */
        public void visit(Vertex<T> vertex) {
            visitor.visit(vertex.getId(), vertex.getData());
        }

    }

    /**
     * Wraps a {@link DescendingTreeVisitor}
     *
     * @param <T>
     */
    protected static class WrappedDescendingTreeVisitor<T> implements InternalDescendingVisitor<T> {

        private DescendingTreeVisitor<T> visitor;

        protected WrappedDescendingTreeVisitor(DescendingTreeVisitor<T> arg) {
            visitor = arg;
        }

        public void preChildVisit(Vertex<T> vertex) {
            visitor.preChildVisit(vertex.getId(), vertex.getData());
        }

        public void postChildVisit(Vertex<T> vertex) {
            visitor.postChildVisit(vertex.getId(), vertex.getData());
        }

    }

    /**
     * Collects the parent/child edges of the visited vertices.
     *
     * @param <T>
     */
    protected static class EdgeGatheringVisitor<T> implements InternalDescendingVisitor<T> {

        private Set<Pair<Integer, Integer>> rv = new LinkedHashSet<Pair<Integer, Integer>>();

        /**
         * Each edge is recorded as (parent, child) in pre-order. The root has no incoming edge, so
         * a single-vertex tree yields an empty set, and building from that set gives an empty
         * tree.
         */
        public void preChildVisit(Vertex<T> vertex) {
            for (Vertex child : vertex.getChildren()) {
                rv.add(new Pair<Integer, Integer>(vertex.getId(), child.getId()));
            }
        }

        public void postChildVisit(Vertex<T> vertex) {
        // nothing
        }

        public Set<Pair<Integer, Integer>> getEdges() {
            return rv;
        }

    }

    /*
     * The following *Visitor classes implement a visitor pattern allowing for clients to walk a tree in various
     * directions (towards the leaves, ascending to the root) and process the encountered vertices.
     */

    /**
     * Allows visitation of a Tree starting at vertex {@code n} and visiting the ancestors of {@code n}.
     *
     * @param <T>
     */
    protected interface InternalAscendingVisitor<T> {

        /**
         * Visit a single vertex.
         *
         * @param vertex the vertex to be visited.
         */
        void visit(Vertex<T> vertex);
    }

    /**
     * Allows visitation of a tree via a depth-first search of its
     * vertices.
     *
     * @param <T>
     *          the type of the value stored at each vertex.
     */
    protected interface InternalDescendingVisitor<T> {

        /**
         * Visit vertex {@code n}, prior to visiting {@code n}'s' children.
         *
         * @param vertex the vertex to be visited.
         */
        void preChildVisit(Vertex<T> vertex);

        /**
         * Visit vertex {@code n}, after visiting {@code n}'s' children.
         *
         * @param vertex the vertex to be visited.
         */
        void postChildVisit(Vertex<T> vertex);

    }

}
