package com.renrilin.tree;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Additional functionality on top of a {@link SimpleTree} that supports an arbitrary number of
 * source nodes. The implementation handles this by translating all detached source nodes (no parent) to
 * the children of a virtual root node that isn't returned to the client.
 */
public class SimpleForest<V> extends SimpleTree<V> implements Forest<V>
{
	/**
	 * -1 is reserved: an edge that names -1 refers to the hidden root rather than to a separate
	 * vertex.
	 */
	protected static int META_ROOT_ID = -1;

	private static Logger log = LoggerFactory.getLogger(SimpleForest.class);

	/**
	 * Build a forest from a collection of edges. Attempt to match variable names and edges, i.e.
	 * <b>parent</b> edges are parents of the node with <b>child</b>'s id in the vertices list.
	 *
	 * @param edges
	 *		List of edges for the tree. The total set of edges need not be in "correct" order,
	 *		methods will match up edges so long as all edges that will eventually be in the
	 *		tree are represented.
	 * @throws TreeException
	 *		If an edge has a null child ID.
	 */
	private SimpleForest(Set<Pair<Integer, Integer>> edges) throws Exception
	{
		// The superclass gets no edges; all edges are linked here so parentless ones can hang
		// under the hidden root.
		super(new HashSet<Pair<Integer, Integer>>());

		// Create a mandatory root that we hide from clients of this class. Because of this
		// root node, edges without a parent and edges with a parent are handled by the same code.
		super.root = getOrCreateVertex(META_ROOT_ID);

		// Edges are applied in iteration order. If a child appears in several edges, the last one
		// decides its parent.
		for (Pair<Integer, Integer> edgeData : edges)
		{
			Integer parentid = edgeData.getOne();
			Integer childid = edgeData.getTwo();

			// parentid can be null, which we map to the hidden meta root
			Vertex<V> parent = (parentid == null) ? super.root : getOrCreateVertex(parentid, super.root);

			if (childid == null)
			{
				throw new TreeException("Input record contained null vertex ID, unable to continue");
			}
			Vertex<V> child = getOrCreateVertex(childid);

			// Captured before relinking so that the child can be detached from its previous parent
			// afterwards.
			Vertex<V> currentParent = child.getParent();

			// Set up child
			child.setParent(parent);
			parent.addChild(child);

			// This might be an update operation, remove link from old parent.
			// This needs to happen after set up to ensure the tree is always valid.
			if (currentParent != null)
			{
				currentParent.removeChild(child);
			}
		}
	}

	/**
	 * Validate the tree and check that the computed root is the hidden meta root.
	 *
	 * @return
	 *		The root of the tree.
	 * @throws MalformedTreeException
	 *		If the tree is not a valid tree or forest.
	 */
	@Override
	protected synchronized Vertex<V> validate() throws MalformedTreeException
	{
		Vertex<V> computedRoot = super.validate();
		// A valid forest must have exactly one computed root, and it has to be the hidden one. Any
		// other root means some vertex was never attached beneath it.
		if (computedRoot.getId() != META_ROOT_ID)
		{
			throw new MalformedTreeException("Validation succeeded but we observed an unexpected root: " +
					"observed root of: " + computedRoot.getId());
		}
		return root;
	}

	/**
	 * Returns list of root nodes' IDs.
	 *
	 * @return Tree root nodes.
	 */
	@Override
	public List<Integer> getTreeRoots()
	{
		// The list is copied because transform only returns a live view of the root's children.
		return ImmutableList.copyOf(Collections2.transform(root.getChildren(), new
				Function<Vertex, Integer>() {
			@Override
			public Integer apply(Vertex vertex)
			{
				return vertex.getId();
			}
		}));
	}

	@Override
	public int makeTreeRoot(int id) throws TreeException
	{
		if (!vertices.containsKey(id))
		{
			throw new TreeException("Request to move vertex that is not in tree");
		}
		Vertex vertex = vertices.get(id);
		// Only the hidden root has no parent. A top-level tree has the hidden root as its parent,
		// so moving it again is allowed and returns -1.
		if (vertex.getParent() == null)
		{
			throw new TreeException("Request to move vertex to root when it's already there!");
		}
		int rv = vertex.getParent().getId();
		moveVertex(id, root.getId());
		return rv;
	}

	@Override
	public void addTreeRoot(int id, V data) throws TreeException
	{
		addVertex(id, data, root.getId());
	}

	/**
	 * Visit all nodes starting from the provided vertex and continuing up through
	 * all its ancestors toward the root of the tree. The metanode is not visited.
	 *
	 * @param vertex
	 *		The {@link Vertex} to begin the visitation on.
	 * @param visitor
	 *		The {@link InternalAscendingVisitor} responsible for mutating nodes in the path.
	 */
	@Override
	protected void visitAscendingInternal(Vertex<V> vertex, InternalAscendingVisitor<V> visitor)
	{
		visitAscendingInternal(vertex, visitor, false);
	}

	/**
	 * Visit all nodes starting from the provided vertex and continuing up through
	 * all its ancestors toward the root of the tree.
	 *
	 * @param vertex
	 *		The {@link Vertex} to begin the visitation on.
	 * @param visitor
	 *		The {@link InternalAscendingVisitor} responsible for mutating nodes in the path.
	 * @param visitMeta
	 *		If true, the metanode will be visited
	 */
	protected void visitAscendingInternal(Vertex<V> vertex, InternalAscendingVisitor<V> visitor, boolean visitMeta)
	{
		lock.readLock().lock();
		try
		{
			// The walk stops at the hidden root unless visitMeta is set, and it ends after the
			// root because the root's parent is null.
			for (; vertex != null && (vertex.getId() != META_ROOT_ID || visitMeta); vertex = vertex.getParent())
			{
				visitor.visit(vertex);
			}
		} finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Visit all nodes in the tree with a depth-first traversal starting at the metanode.
	 *
	 * @param visitor
	 *		The {@link InternalDescendingVisitor} responsible for mutating nodes in the path.
	 */
	@Override
	protected void visitDepthFirstInternal(InternalDescendingVisitor<V> visitor)
	{
		visitDepthFirstInternal(getVertex(META_ROOT_ID), visitor);
	}

	/**
	 * Visit all nodes in the tree with a depth-first traversal starting at the metanode.
	 *
	 * @param visitor
	 *		The {@link InternalDescendingVisitor} responsible for mutating nodes in the path.
	 * @param visitMeta
	 *		If true, the metanode will be visited
	 */
	protected void visitDepthFirstInternal(InternalDescendingVisitor<V> visitor, boolean visitMeta)
	{
		visitDepthFirstInternal(getVertex(META_ROOT_ID), visitor, visitMeta);
	}

	/**
	 * Visit all nodes in the tree using a depth-first traversal starting at the provided vertex.
	 *
	 * @param v
	 *		The vertex to begin visiting nodes downward from.
	 * @param visitor
	 *		The {@link InternalDescendingVisitor} responsible for visiting the tree.
	 */
	@Override
	protected void visitDepthFirstInternal(Vertex<V> v, InternalDescendingVisitor<V> visitor)
	{
		// never visit meta-root
		visitDepthFirstInternal(v, visitor, false);
	}

	/**
	 * Visit all nodes in the tree using a depth-first traversal starting at the provided vertex.
	 *
	 * @param v
	 *		The vertex to begin visiting nodes downward from.
	 * @param visitor
	 *		The {@link InternalDescendingVisitor} responsible for visiting the tree.
	 * @param visitMeta
	 *		If true, the metanode will be visited
	 */
	protected void visitDepthFirstInternal(Vertex<V> v, InternalDescendingVisitor<V> visitor, boolean visitMeta)
	{
		lock.readLock().lock();
		try
		{
			if (v.getId() != META_ROOT_ID || visitMeta)
			{
				visitor.preChildVisit(v);
			}
			for (Vertex<V> child : v.getChildren())
			{
				// Recursion uses the overload that passes false, which is fine because the hidden
				// root can only be the starting vertex.
				visitDepthFirstInternal(child, visitor);
			}
			if (v.getId() != META_ROOT_ID || visitMeta)
			{
				visitor.postChildVisit(v);
			}
		} finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Get the edges for the tree as pairs of <code>(parent, child)</code> vertex IDs. The edges are
	 * guaranteed to be in depth-first order.
	 *
	 * @return Tree edges as a collection of pairs (parent, child).
	 */
	@Override
	public Set<Pair<Integer, Integer>> getEdges()
	{
		if (root == null)
		{
			return ImmutableSet.copyOf(new HashSet<Pair<Integer, Integer>>());
		}
		// Metanode will only exist if this is called outside of the constructor
		EdgeGatheringVisitor visitor = new EdgeGatheringVisitor();
		visitDepthFirstInternal(root, visitor, true);
		return visitor.getEdges();
	}

	public static class Builder<V>
		{
			/**
			 * The set of edges to include in the tree.
			 */
			private final Set<Pair<Integer, Integer>> edges = new LinkedHashSet<Pair<Integer, Integer>>();

			public Builder edge(Integer source, Integer sink)
			{
				edges.add(new Pair<Integer, Integer>(source, sink));
				return this;
			}

		public Builder edge(Pair<Integer, Integer> edge)
		{
			edges.add(edge);
			return this;
		}

		public Builder edges(Collection<Pair<Integer, Integer>> edges)
		{
			this.edges.addAll(edges);
			return this;
		}

			public SimpleForest<V> build() throws TreeException
			{
				try
				{
					SimpleForest<V> rv = new SimpleForest<V>(edges);
					// Validation runs only after all edges are linked, since edges may arrive in
					// any order and the tree is incomplete until then.
					rv.validate();
					return rv;
				}

				catch (MalformedTreeException mte)
				{
					// Rethrown unchanged so it is not wrapped by the generic catch below.
					throw mte;
				}

				catch (Exception e)
				{
					throw new TreeException("Exception building SimpleForest", e);
				}
			}
		}
}
