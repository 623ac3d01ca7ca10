package com.renrilin.tree;

import com.renrilin.crypto.HashAlgorithm;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pair;
import com.google.common.base.Function;
import com.google.common.primitives.Ints;

import java.security.MessageDigest;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;

/**
 * <p>
 * Decorator wrapper for {@link SimpleForest} that adds digest updating for
 * use in tracking state changes.
 * </p>
 * <p>
 * This class basically tries to work like tree with singly linked nodes.  So, when a node's data
 * is changed, it propagates its digest up all of its ancestors, but not back down to its
 * children.
 * </p>
 * <p>
 * In order to use the visitor interface to track changes to nodes and their children, first
 * update/move/add/delete the node in question, then visit nodes up the tree with
 * {@link #visitAscending(int, AscendingTreeVisitor)}.  However, remember that the node
 * you updated is singly linked, so you need to visit the parent of the node that the children are
 * under.  For example, if you mutate node 456, you need to visit all of its ancestors, like so:
 * </p>
 * <pre><code>
 *     // Add/update/delete/move nodes, updates digest values:
 *     DigestForest<MyData> tree;
 *     tree.addVertex(456, dataHere, parent);
 *     tree.addVertex(456, dataHere, 999);
 *     tree.removeVertex(456);
 *     tree.updateVertex(456, newData);
 *     tree.moveVertex(456, 999);
 *
 *     AscendingTreeVisitor visitor = getMyVisitor();
 *     tree.visitAscending(1000, visitor);
 * </code></pre>
 *
 * @param <V> Type of data stored in the tree
 */
public class DigestForest<V extends Digestable> implements Digestable, Forest<V>
{
	/**
	 * Builder class to construct Forests
	 *
	 * @param <T> Type of the digestable
	 */
	public static class Builder<T extends Digestable>
	{

		/**
		 * The set of edges to include in the tree.
		 */
		private final Set<Pair<Integer, Integer>> edges = new LinkedHashSet<Pair<Integer, Integer>>();

		public DigestForest.Builder edge(Integer source, Integer sink)
		{
			edges.add(new Pair<Integer, Integer>(source, sink));
			return this;
		}

		public DigestForest.Builder edge(Pair<Integer, Integer> edge)
		{
			edges.add(edge);
			return this;
		}

		public DigestForest.Builder edges(Collection<Pair<Integer, Integer>> edges)
		{
			this.edges.addAll(edges);
			return this;
		}

		/**
		 * Build the plain forest first, then compute every digest in one pass before the wrapper
		 * is handed out, so a new forest never exposes empty digests.
		 */
		public DigestForest<T> build() throws TreeException
		{
			try
			{
				SimpleForest.Builder<DigestablePairDecorator<T>> builder =
						new SimpleForest.Builder<DigestablePairDecorator<T>>();

				builder.edges(edges);
				SimpleForest<DigestablePairDecorator<T>> tree = builder.build();

				DigestComputeFunction<T> func = new DigestComputeFunction<T>();

				DigestUpdateVisitor<T> digester = new DigestUpdateVisitor<T>(func);

				// Digests are written in postChildVisit, so each child's digest is current before
				// its parent hashes it. Passing true gives the hidden root a digest as well,
				// covering every tree in the forest.
				tree.visitDepthFirstInternal(digester, true);

				return new DigestForest<T>(tree, func);
			}

			catch (MalformedTreeException mte)
			{
				// Rethrown as is so callers see the specific type; without this catch the generic
				// one below would wrap it.
				throw mte;
			}

			catch (Exception e)
			{
				// This also catches the failure to obtain MD5 when DigestComputeFunction is
				// created.
				throw new TreeException("Exception building DigestTree", e);
			}
		}
	}

	private static final Logger log = LoggerFactory.getLogger(DigestForest.class);

	private DigestComputeFunction<V> func;
	private SimpleForest<DigestablePairDecorator<V>> delegate;

	private DigestForest(SimpleForest<DigestablePairDecorator<V>> tree, DigestComputeFunction<V> func)
			throws Exception
	{

		this.delegate = tree;
		this.func = func;
	}

	/**
	 * Return whether this tree has a vertex with the
	 * requested ID
	 * @param id ID of vertex to check for
	 */
	public boolean containsVertex(int id)
	{
		return delegate.containsVertex(id);
	}

	/**
	 * Add a new vertex to the tree
	 * @param id ID to use for new node
	 * @param data Data to store for new node
	 * @param parent Parent of the new node
	 * @throws TreeException On tree-related errors
	 */
	public void addVertex(int id, V data, Integer parent) throws TreeException
	{
		// The new vertex starts with a null digest, and the call below fills it in. The call
		// starts at the new vertex so its own digest exists before its ancestors hash it.
		delegate.addVertex(id, new DigestablePairDecorator<V>(new Pair<V, String>(data, null)), parent);
		updateDigestsAscending(id);
	}

	/**
	 * Move the given node (the first parameter) underneath the
	 * parent node (the second parameter).
	 *
	 * Example: moveVertex(1, 2) would move 1's node underneath new parent 2.
	 *
	 * @param id id of the vertex to move
	 * @param parent id of the new parent for that vertex
	 * @throws TreeException
	 */
	public void moveVertex(int id, int parent) throws TreeException
	{
		// Read before the move, because afterwards only the new parent can be reached from the
		// vertex.
		Integer oldParentID = delegate.getVertexParentID(id);

		delegate.moveVertex(id, parent);

		Integer newParentID = delegate.getVertexParentID(id);

		// Both ancestor chains changed their child lists, so both must be recomputed. Ancestors
		// they share are simply hashed twice.
		if (oldParentID != null)
		{
			updateDigestsAscending(oldParentID);
		}

		if (newParentID != null)
		{
			updateDigestsAscending(newParentID);
		}
	}

	/**
	 * Remove the given vertex by unlinking it from its parent. Put another way,
	 * this method removes the edge between this vertex and its parent.
	 * @param id id of the vertex to remove
	 * @throws TreeException
	 */
	public void removeVertex(int id) throws TreeException
	{
		// The parent must be captured first. The removed vertex's own digest is left as it was.
		Integer oldParentId = delegate.getVertexParentID(id);

		delegate.removeVertex(id);

		if (oldParentId != null)
		{
			updateDigestsAscending(oldParentId);
		}
	}

	/**
	 * Update the data in the given vertex. This <em>does not</em> remove
	 * any edges to/from this vertex. It merely replaces the data in the vertex,
	 * leaving its children and parent untouched.
	 * @param id id of the vertex
	 * @param data data to replace the data currently in this vertex
	 * @throws TreeException
	 */
	public void updateVertex(int id, V data) throws TreeException
	{
		// Replacing the decorator drops the old digest, so recomputation must start at this
		// vertex, not at its parent.
		delegate.updateVertex(id, new DigestablePairDecorator<V>(new Pair<V, String>(data, null)));
		updateDigestsAscending(id);
	}

	/**
	 * Get the data in a vertex
	 * @param id id of the vertex
	 * @return Data inside vertex pointed to by the provided ID
	 * @throws TreeException if that vertex does not exist
	 */
	public V getVertexValue(int id) throws TreeException
	{
		DigestablePairDecorator<V> v = delegate.getVertexValue(id);
		if (v == null)
		{
			throw new TreeException("Vertex with ID " + id + " could not be found");
		}
		return v.getOne();
	}

	/**
	 * Visit vertices starting from the provided vertex and continuing up through
	 * all its ancestors toward the root of the tree. The ID of each vertex visited
	 * is provided along with its data.
	 *
	 * @param id Id of the vertex to start visiting nodes upward from
	 * @param visitor A {@link AscendingTreeVisitor} used to iterate the vertices in the
	 * tree.
	 */
	public void visitAscending(int id, AscendingTreeVisitor<? super V> visitor) throws VertexNotFoundException
	{
		delegate.visitAscending(id, new ConvertingAscendingTreeVisitor(visitor));
	}

	/**
	 * Visit all vertices in the tree using a depth-first traversal, starting at the
	 * root of the tree. If you wish to visit nodes starting at a specific vertex,
	 * start with {@link #visitDepthFirst(int, DescendingTreeVisitor)} instead.
	 *
	 * @param visitor A {@link DescendingTreeVisitor} used to iterate the vertices in the
	 * tree.
	 */
	public void visitDepthFirst(DescendingTreeVisitor<? super V> visitor)
	{
		delegate.visitDepthFirst(new ConvertingDescendingTreeVisitor(visitor));
	}

	/**
	 * Visit all vertices in the tree using a depth-first traversal starting at the provided vertex.
	 *
	 * @param id Id of the vertex to start visiting nodes downward from
	 * @param visitor A {@link DescendingTreeVisitor} used to iterate the vertices in the
	 * tree.
	 */
	public void visitDepthFirst(int id, DescendingTreeVisitor<? super V> visitor) throws VertexNotFoundException
	{
		delegate.visitDepthFirst(id, new ConvertingDescendingTreeVisitor(visitor));
	}

	public List<Integer> getChildren(int id) throws TreeException
	{
		return delegate.getVertexChildrenIDs(id);
	}

	/**
	 * Get the edges of the tree as a collection of pairs.
	 * The edges are guaranteed to be in depth-first order.
	 * If you wish to reconstruct a tree, insert your edges into a {@link Builder} and the results
	 * will be in proper order.
	 *
	 * @return Tree edges as a collection of pairs (parent, child).
	 */
	public Set<Pair<Integer, Integer>> getEdges()
	{
		return delegate.getEdges();
	}

	@Override
	public List<Integer> getTreeRoots()
	{
		return delegate.getTreeRoots();
	}

	@Override
	public int makeTreeRoot(int id) throws TreeException
	{
		int oldParentId = delegate.makeTreeRoot(id);
		// A vertex that was already a top-level tree had the hidden root as its parent, so this is
		// -1 then. That vertex exists, so the update still succeeds.
		updateDigestsAscending(oldParentId);
		updateDigestsAscending(id);
		return oldParentId;
	}

	@Override
	public void addTreeRoot(int id, V data) throws TreeException
	{
		delegate.addTreeRoot(id, new DigestablePairDecorator<V>(new Pair<V, String>(data, null)));
		updateDigestsAscending(id);
	}

	/**
	 * Get the digest of the entire tree
	 * @return the tree's digest
	 */
	public String getDigest()
	{
		DigestablePairDecorator<V> pair = delegate.getRootData();
		// Returns an empty string when the root holds no data.
		return pair == null ? "" : pair.getDigest();
	}

	/**
	 * Passing true carries the update through the hidden root, which keeps getDigest current after
	 * every change.
	 */
	private synchronized void updateDigestsAscending(int id) throws TreeException
	{
		DigestUpdateVisitor<V> visitor = new DigestUpdateVisitor<V>(func);

		SimpleTree.Vertex<DigestablePairDecorator<V>> start = delegate.getVertex(id);
		if (start == null)
		{
			throw new TreeException("Unable to find vertex for input ID: " + id);
		}

		delegate.visitAscendingInternal(start, visitor, true);
	}

	private static class DigestUpdateVisitor<VISITTYPE extends Digestable> implements SimpleTree.InternalAscendingVisitor<DigestablePairDecorator<VISITTYPE>>, SimpleTree.InternalDescendingVisitor<DigestablePairDecorator<VISITTYPE>>
	{
		private DigestComputeFunction<VISITTYPE> function;

		/**
		 * Create a digest update visitor
		 * @param function Function used to calculate vertex digests
		 */
		public DigestUpdateVisitor(DigestComputeFunction<VISITTYPE> function)
		{
			this.function = function;
		}

		public void visit(SimpleTree.Vertex<DigestablePairDecorator<VISITTYPE>> v)
		{
			updateDigest(v);
		}

		public void preChildVisit(SimpleTree.Vertex<DigestablePairDecorator<VISITTYPE>> v)
		{
			// We already update after child visiting, no updating now
		}

		public void postChildVisit(SimpleTree.Vertex<DigestablePairDecorator<VISITTYPE>> v)
		{
			updateDigest(v);
		}

		private void updateDigest(SimpleTree.Vertex<DigestablePairDecorator<VISITTYPE>> v)
		{
			String newDigest = function.apply(v);
			// A vertex with no data, such as the hidden root, still gets a decorator so that its
			// digest can be stored.
			if (v.getData() == null)
			{
				v.setData(new DigestablePairDecorator<VISITTYPE>(null, newDigest));
				return;
			}
			// A new decorator is stored rather than changing the existing one, and only when the
			// digest actually differs.
			if (!newDigest.equals(v.getData().getDigest()))
			{
				v.setData(new DigestablePairDecorator<VISITTYPE>(v.getData().getOne(), newDigest));
			}
		}

	}

	/** Translates between Pair-based nodes and singular data. */
	private static class ConvertingAscendingTreeVisitor<VISITTYPE> implements AscendingTreeVisitor<DigestablePairDecorator<VISITTYPE>>
	{
		private AscendingTreeVisitor<VISITTYPE> visitor;

		protected ConvertingAscendingTreeVisitor(AscendingTreeVisitor<VISITTYPE> visitor)
		{
			this.visitor = visitor;
		}

		public void visit(int id, DigestablePairDecorator<VISITTYPE> data)
		{
			visitor.visit(id, (data == null) ? null : data.getOne());
		}
	}

	/** Translates between Pair-based nodes and singular data. */
	private static class ConvertingDescendingTreeVisitor<VISITTYPE> implements DescendingTreeVisitor<DigestablePairDecorator<VISITTYPE>>
	{
		private DescendingTreeVisitor<VISITTYPE> visitor;

		protected ConvertingDescendingTreeVisitor(DescendingTreeVisitor<VISITTYPE> visitor)
		{
			this.visitor = visitor;
		}

		public void preChildVisit(int id, DigestablePairDecorator<VISITTYPE> data)
		{
			visitor.preChildVisit(id, (data == null) ? null : data.getOne());
		}

		public void postChildVisit(int id, DigestablePairDecorator<VISITTYPE> data)
		{
			visitor.postChildVisit(id, (data == null) ? null : data.getOne());
		}
	}

	/**
	 * Calculates the digest for a single vertex from its ID, the digest of
	 * the data stored in it and the IDs and digests of its children.
	 *
	 * @param <FUNCTYPE> Type of the digestable data stored in the vertex
	 */
	private static class DigestComputeFunction<FUNCTYPE extends Digestable> implements Function<SimpleTree.Vertex<DigestablePairDecorator<FUNCTYPE>>, String>
	{
		private MessageDigest md5;
		private Base64 base64;

		/**
		 * The MD5 instance keeps state, so one instance is shared and every use of it is
		 * serialized below.
		 */
		public DigestComputeFunction() throws Exception
		{
			md5 = MessageDigest.getInstance(HashAlgorithm.MD5.toString());
			base64 = new Base64();
		}

		@Override
		public String apply(SimpleTree.Vertex<DigestablePairDecorator<FUNCTYPE>> vertex)
		{
			List<SimpleTree.Vertex<DigestablePairDecorator<FUNCTYPE>>> children = vertex.getChildren();

			// digest() resets the MessageDigest, so a call must run from its first update to
			// digest() without interleaving with another vertex.
			synchronized (this)
			{
				// All four bytes of the ID enter the hash, so IDs such as 1 and 257 differ.
				md5.update(Ints.toByteArray(vertex.getId()));
				if (vertex.getData() != null && vertex.getData().getOne() != null)
				{
					md5.update(vertex.getData().getOne().getDigest().getBytes());
				}
				// The children's stored digests feed this hash, so children must be hashed before
				// their parents for a change to reach the top.
				if (children.size() > 0)
				{
					for (SimpleTree.Vertex<DigestablePairDecorator<FUNCTYPE>> child : children)
					{
						md5.update(Ints.toByteArray(child.getId()));
						md5.update(child.getData().getDigest().getBytes());
						if (child.getData() != null && child.getData().getOne() != null)
						{
							md5.update(child.getData().getOne().getDigest().getBytes());
						}
					}
				}

				// A 16-byte MD5 value encodes to 24 Base64 characters.
				return base64.encodeToString(md5.digest()).trim();
			}
		}
	}
}
