package kd.mmc.mrp.model.table.res;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 低位码节点
 * A material in the BOM parent-to-child graph. A child's level is always greater than its
 * parents', so the level is the material's low-level code.
 */
public class TNode {

    private final String materialId;

    private final Set<TNode> children = new LinkedHashSet<>();

    private int level = 0;

    public TNode(String materialId) {
        this.materialId = materialId;
    }

    public int getLevel() {
        return level;
    }

    public Iterable<TNode> getChildren() {
        return children;
    }

    /**
     * Adding a child raises it and its descendants below this node's level.
     */
    public void addChild(TNode child) {
        children.add(child);
        child.raiseLevel(level + 1);
    }

    private void raiseLevel(int newLevel) {
        if (level >= newLevel) {
            return;
        }
        level = newLevel;
        for (TNode child : children) {
            child.raiseLevel(newLevel + 1);
        }
    }

    /**
     * Whether other is an ancestor of node. If so, the chain from other's child down to node's
     * parent (empty when other is the parent) is appended to path; otherwise path is left as it is.
     */
    public static boolean isAncestor(TNode node, TNode other, List<TNode> path) {
        LinkedList<TNode> chain = new LinkedList<>();
        if (findPath(other, node, chain, new HashSet<>())) {
            path.addAll(chain);
            return true;
        }
        return false;
    }

    private static boolean findPath(TNode from, TNode to, LinkedList<TNode> chain, Set<TNode> visited) {
        for (TNode child : from.children) {
            if (child == to) {
                return true;
            }
            // Descendants sit on higher levels, so a node not above the target's level cannot lead to it.
            if (child.level >= to.level || !visited.add(child)) {
                continue;
            }
            chain.addLast(child);
            if (findPath(child, to, chain, visited)) {
                return true;
            }
            chain.removeLast();
        }
        return false;
    }

    @Override
    public String toString() {
        return materialId;
    }

}
