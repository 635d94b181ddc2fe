/*
 * Draws an interactive disk-usage map in which each tree level is a column of boxes, one box width
 * wide, whose heights are proportional to node weight. DiskMapState owns the node tree: scan and
 * rescan fill it through ListingWalker, and layoutFor and nodeAtDepth translate between nodes and
 * positions in unit space (depth column by vertical fraction). The view maps that unit space to
 * pixels through a Viewport, which holds an x offset, a y offset and a scale relative to the view
 * height. Touch input, gestures, flings and timed animations all move the viewport. Nothing is
 * drawn until a state exists, and nothing is hit-tested until updateRoot has replaced the
 * placeholder root.
 */
package com.elnerel.Xplorf.pane

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Shader
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.Scroller
import com.selrevan.util.CancelStatus
import com.selrevan.util.dpToPx
import com.selrevan.util.getDrawableCompat
import com.elnerel.Xplorf.App
import com.elnerel.Xplorf.FileSystem.BaseFileSystem
import com.elnerel.Xplorf.FileSystem.LocalFileSystem
import com.elnerel.Xplorf.R
import com.elnerel.Xplorf.entry.DirEntry
import com.elnerel.Xplorf.entry.EntryList
import com.elnerel.Xplorf.entry.ListEntry
import com.elnerel.Xplorf.entry.MimeTyped
import com.elnerel.Xplorf.entry.SymbolicLinkFile
import com.elnerel.Xplorf.entry.VolumeEntry
import com.elnerel.Xplorf.utils.MediaUtils
import java.util.ArrayList
import java.util.Comparator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DiskMapView(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {
    lateinit var pane: Pane

    var state: DiskMapState? = null
        private set

    /**
     * Box in layout space. top and bottom hold the horizontal extent, either as depth columns or
     * as pixels once scaled by getNodeRect. left and right hold the vertical extent, either as a
     * fraction of the root or as pixels. centerX and height2 follow that same convention.
     */
    class Rect2 {
        fun offset(dTop: Double, dLeft: Double) {
            top += dTop
            left += dLeft
            bottom += dTop
            right += dLeft
        }

        /**
         * Unit rectangle: column 0 to 1, and the full vertical range 0 to 1, which is the root's
         * own layout.
         */
        fun reset() {
            top = 0.0
            left = 0.0
            bottom = 1.0
            right = 1.0
        }

        var top: Double = 0.0

        var left: Double = 0.0

        val centerX: Double
            get() = (top + bottom) / 2

        var bottom: Double = 0.0

        var right: Double = 0.0

        val height2: Double
            get() = right - left
    }

    private var viewWidth = 0f
    private var viewHeight = 0f

    private var animator: Animator2? = null

    private val density = resources.displayMetrics.density

    /**
     * boxWidth is the pixel width of one depth column. hit-testing, clamping and layout all divide
     * or multiply by it.
     */
    private val boxWidth = 100 * density
    private val padding = 4 * density
    private val margin = 10 * density

    /**
     * The gradient is defined over a 1x1 square. drawBoxAt rescales it with matrix so that each
     * box shades from white at its top-left corner to grey at its bottom-right corner.
     */
    private val gradient = LinearGradient(0f, 0f, 1f, 1f, Color.WHITE, 0xff808080.toInt(), Shader.TileMode.CLAMP)
    private val fillPaint = Paint(Paint.DITHER_FLAG).apply {
        shader = gradient
    }
    private val matrix = Matrix()

    private val textSize = 10 * density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = this@DiskMapView.textSize
        setShadowLayer(2 * density, 1f * density, 1f * density, Color.BLACK)
    }
    /**
     * Width of the single-character ellipsis. It is reserved when fitting labels so that the
     * ellipsis can be drawn right after a truncated name.
     */
    private val ellipsisWidth: Float = textPaint.measureText("\u2026")
    private val fontMetrics: Paint.FontMetrics = textPaint.fontMetrics
    /**
     * Minimum pixel height a child slot needs before it gets its own box. Smaller slots are merged
     * into the ellipsis box.
     */
    private val lineHeight = textSize

    private val borderPaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 3 * density
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Per-frame driver that onDraw calls through step(). Only one animator runs at a time, and
     * clearAnimator drops it.
     */
    private abstract class Animator2 {
        abstract fun step()
    }

    /**
     * x is the pixel position of the root column. y is the pixel position of the root's top edge.
     * scale multiplies the view height to give the root's total pixel height, so 0.8 shows the
     * whole tree in 80% of the view.
     */
    class Viewport(var x: Float = 0f, var y: Double = 0.0, var scale: Double = 0.0) {

        /**
         * Requires an exactly equal scale, and allows position differences of up to tolerance
         * pixels on each axis.
         */
        fun isNear(p: Viewport, tolerance: Float): Boolean {
            if (scale != p.scale) return false
            if (abs(x - p.x) > tolerance) return false
            return abs(y - p.y) <= tolerance
        }

        // Scales around the given y anchor
        fun zoomBy(anchor: Float, factor: Float): Boolean {
            // The scale never drops below 0.2. y is moved so the anchor keeps its screen position:
            // with y=100, anchor 300 and factor 2, y becomes (100-300)*2+300 = -100.
            val f = factor.toDouble()
            val newScale = max(0.2f.toDouble(), scale * f)
            if (f == newScale) return false
            scale = newScale
            y = (y - anchor) * f + anchor
            return true
        }

        /**
         * Shifts the viewport and multiplies its scale. updateRoot uses it when the root changes
         * under the user.
         */
        fun translate(dx: Float, dy: Double, scaleBy: Double) {
            x += dx
            y += dy
            scale *= scaleBy
        }

        override fun hashCode(): Int {
            var result = x.hashCode()
            result = 31 * result + y.hashCode()
            result = 31 * result + scale.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            val vp = other as? Viewport
            return vp != null && vp.y == y && vp.x == x && vp.scale == scale
        }
    }

    /**
     * Current on-screen mapping. Drawing, hit testing and every animator read or replace this
     * object.
     */
    private var viewport = Viewport()

    private val gestureDetector = GestureDetector(ctx, GestureListener())

    /**
     * Last known positions of the two tracked pointers. ACTION_MOVE computes deltas against them
     * and then overwrites them.
     */
    private val touchPoint1 = PointF()
    private val touchPoint2 = PointF()
    private var pointer1Id = -1
    private var pointer2Id = -1

    /**
     * Tree node linked as a singly linked sibling chain under its parent. size is in bytes, and
     * weight is the quantity the layout divides space by.
     */
    open class FileNode(
        var parent: DirNode?,
        val name: String,
        val type: NodeType
    ) {
        var size: Long = 0
        var nextSibling: FileNode? = null
        /**
         * Layout weight. Files get max(size, 5) and directories get their accumulated total, so
         * tiny or empty entries still occupy some space.
         */
        var weight: Long = 1

        open val label get() = name
        open val depth: Int get() = 1

        /**
         * Base tint of each node kind. It is forced opaque and multiplied over the grey gradient
         * in drawBoxAt.
         */
        enum class NodeType(color: Int) {
            TYPE_TOP_LEVEL(0xffb838),
            TYPE_DIR(0xb8b838),
            TYPE_FILE(0x48a8f0),
            TYPE_ELLIPSIS(0xd08040);

            val colorFilter = PorterDuffColorFilter(0xff000000.toInt() or color, PorterDuff.Mode.MULTIPLY)
        }

        /**
         * Built by walking parents, inserting '/' only when the parent path is non-empty and
         * doesn't already end with one. A node under a root named "" therefore gets a bare name.
         */
        val path: String
            get() {
                val p = parent
                return if (p != null) {
                    val pp = p.path
                    val pps = if (pp.isNotEmpty() && !pp.endsWith("/")) "$pp/" else pp
                    "$pps$name"
                } else
                    name
            }

        override fun toString() = path
    }

    /**
     * Directory node. Its children hang off firstChild through nextSibling, in the order
     * linkChildren sets.
     */
    open class DirNode(parent: DirNode?, name: String, type: NodeType = NodeType.TYPE_DIR) :
        FileNode(parent, name, type) {
        var firstChild: FileNode? = null

        /**
         * Number of levels below and including this node. A file counts 1, so a directory holding
         * only files reports 2.
         */
        override val depth: Int get() {
            var result = 0
            var c = firstChild
            while (c != null) {
                result = max(result, c.depth)
                c = c.nextSibling
            }
            return result + 1
        }

        /**
         * Resolves the path one '/'-separated segment at a time from index start, comparing
         * case-sensitively. For "a/b" it matches child "a", then calls findNode on that child from
         * index 2. A file found before the last segment yields null.
         */
        fun findNode(path: String, start: Int): FileNode? {
            val slash = path.indexOf('/', start)
            val end = if (slash == -1) path.length else slash
            val pl = end - start

            var c = firstChild
            while (c != null) {
                // Length check first, so regionMatches only has to compare segments of equal
                // length.
                if (c.name.length == pl && c.name.regionMatches(0, path, start, pl, false)) {
                    return if (end == path.length) {
                        c
                    } else {
                        return if (c is DirNode) {
                            c.findNode(path, end + 1)
                        } else
                            null
                    }
                }
                c = c.nextSibling
            }
            return null
        }

        /**
         * Depth-first search that narrows rc. On entry rc.left and rc.right span this node
         * vertically; each child takes cumulative-weight/weight of that span, so with weight 10
         * and children weighing 6 and 4 the first child spans 0..0.6 and the second 0.6..1.0. On
         * success top and bottom hold the column, and recursion stops at 100 levels.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun locateNode(which: FileNode, rc: Rect2, recursionLevel: Int): Boolean {
            val depth = recursionLevel + 1
            val parentLeft = rc.left
            val width = rc.height2
            var x = 0L
            var c = firstChild
            while (c != null) {
                x += c.weight
                val nextLeft = parentLeft + width * x / weight
                rc.right = nextLeft
                if (which == c) {
                    rc.top = depth.toDouble()
                    rc.bottom = depth.toDouble() + 1
                    return true
                } else if (depth < 100 && c is DirNode && c.locateNode(which, rc, depth)) {
                    return true
                }

                rc.left = nextLeft
                c = c.nextSibling
            }

            return false
        }

        /**
         * Inverse of locateNode: finds the node depth levels down at the given vertical fraction.
         * Fraction 0.7 with children of weight 6 and 4 (of 10) skips the first child, leaving 0.1,
         * and descends into the second at 0.1/0.4 = 0.25.
         */
        fun nodeAtFraction(depth: Int, fraction: Double): FileNode? {
            val nextDepth = depth - 1
            var pos = fraction
            var c = firstChild
            while (c != null) {
                val w = 1.0 * c.weight / weight
                if (pos < w) {
                    if (nextDepth == 0)
                        return c
                    return if (c is DirNode)
                        c.nodeAtFraction(nextDepth, pos / w)
                    else
                        null
                }

                pos -= w
                c = c.nextSibling
            }
            return null
        }

        /**
         * Sorts by size, then weight, then name, all descending except the case-insensitive name.
         * If the comparator throws during sorting, the list is linked in whatever order it is in.
         * The list becomes the sibling chain.
         */
        fun linkChildren(list: MutableList<FileNode>) {
            try {
                list.sortWith(SORT_ORDER)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            firstChild = null
            var last: FileNode? = null
            for (c in list) {
                if (last == null)
                    firstChild = c
                else
                    last.nextSibling = c
                last = c
            }
        }

        /**
         * Applies a child's size and weight change to this node and to every ancestor. Each level
         * re-sorts its children because a child's size changed. tmpList is scratch space reused at
         * each level.
         */
        fun propagateSize(addedSize: Long, addedWeight: Long, tmpList: MutableList<FileNode>) {
            size += addedSize
            weight += addedWeight
            // Keeps a directory weight of at least 5, which matches the file floor in
            // scanRecursive.
            weight = max(weight, 5)

            tmpList.clear()
            var c = firstChild
            while (c != null) {
                tmpList += c
                c = c.nextSibling
            }

            linkChildren(tmpList)

            parent?.propagateSize(addedSize, addedWeight, tmpList)
        }
    }

    /**
     * Top-level node for a storage volume, shown with an optional icon and used/total figures at
     * the bottom of its box.
     */
    abstract class VolumeNode(ctx: Context, rootPath: String, iconResId: Int, private val label_: String) :
        DirNode(null, rootPath, NodeType.TYPE_TOP_LEVEL) {

        /**
         * The icon is placed at 8dp to 32dp inside the box's own translated canvas.
         */
        val icon = if (iconResId != 0) {
            ctx.getDrawableCompat(iconResId)?.apply {
                val p1 = ctx.dpToPx(8)
                val p2 = ctx.dpToPx(32)
                setBounds(p1, p1, p2, p2)
            }
        } else null

        abstract val usedBytes: Long
        abstract val totalBytes: Long

        override val label get() = label_
    }

    /**
     * Holds the scanned tree, the highlighted current node and the root path prefix, and lets a
     * view drop and restore them through createState and restoreState.
     */
    class DiskMapState {
        /**
         * Placeholder root. While root still refers to it, nodeAtDepth reports nothing, so taps do
         * nothing before the first real root is set.
         */
        private val rootNode = DirNode(null, "")
        var root: DirNode = rootNode
        var current: FileNode? = null
        val hasCurrent: Boolean
            get() = current != null
        private val tmpRect = Rect2()
        var rootPath: String = ""
        var maxDepth: Int = 0
            private set

        interface ProgressListener {
            fun onProgress(path: String)
        }

        /**
         * Per-scan data: the cancellation flag, an optional node to reuse, the progress listener
         * and its throttle time.
         */
        private class ScanContext(
            val cancelStatus: CancelStatus,
            val startNode: FileNode?,
            val listener: ProgressListener?) {

            /**
             * One scratch list per recursion level. Siblings at the same depth are scanned one
             * after another, so each level's list can be reused once it has been cleared.
             */
            val tmpLists = ArrayList<MutableList<FileNode>>(20)

            var lastReport = System.currentTimeMillis()
        }

        /**
         * Scans one directory listing into dir, recursing into subdirectories, then links and
         * sorts the children and stores totals. If cancelled, it returns before linking, so dir
         * keeps its previous children, size and weight.
         */
        @Throws(BaseFileSystem.FileSystemException::class)
        private fun scanRecursive(dir: DirNode, walker: ListingWalker, sc: ScanContext, recursionLevel: Int) {
            // Directory depth cap. Deeper directories are left with no scanned children.
            if (recursionLevel > 200)
                return

            // Lists are created lazily, and because levels are visited in order, a missing level
            // is always the next index.
            val tmpList = if (recursionLevel < sc.tmpLists.size)
                sc.tmpLists[recursionLevel]
            else {
                val t = ArrayList<FileNode>(200)
                sc.tmpLists += t
                t
            }

            // Totals start from the directory's existing values, so a fresh DirNode contributes
            // its default weight of 1.
            var size = dir.size
            var weight = dir.weight

            while (walker.moveNext()) {
                if (sc.cancelStatus.isCancelled) return
                val isDir = walker.isDir
                val fn = walker.currentName
                // At the top level an entry whose name matches startNode reuses that existing
                // subtree without scanning it again; only its parent is relinked.
                val c: FileNode = if (recursionLevel == 0 && sc.startNode?.name == fn) {
                    // We're rescanning and this is the top-level node
                    sc.startNode.apply {
                        parent = dir
                    }
                } else if (isDir) {
                    val subWalker = walker.openDir()
                    val dc = DirNode(dir, fn)
                    // A stack overflow in a deep subtree is printed and that subdirectory keeps
                    // whatever was gathered before the error.
                    try {
                        scanRecursive(dc, subWalker, sc, recursionLevel + 1)
                    } catch (e: StackOverflowError) {
                        e.printStackTrace()
                    }
                    dc
                } else {
                    // Files weigh at least 5 so that zero-byte files still get a visible slot.
                    FileNode(dir, fn, FileNode.NodeType.TYPE_FILE).apply {
                        this.size = walker.currentSize
                        this.weight = max(this.size, 5)
                    }
                }

                size += c.size
                weight += c.weight
                tmpList += c

                // Progress is reported at most once every 40 ms, with the path of the node just
                // added.
                val listener = sc.listener
                if (listener != null) {
                    val ts = System.currentTimeMillis()
                    if (ts - sc.lastReport > 40) {
                        sc.lastReport = ts
                        listener.onProgress(c.path)
                    }
                }
            }

            // A zero weight is raised to 5, mirroring the floor used for files and in
            // propagateSize.
            val weight2 = if (weight == 0L) 5L else weight
            dir.linkChildren(tmpList)
            dir.size = size
            dir.weight = weight2
            tmpList.clear()
        }

        /**
         * Strips the root's own name and the following separator from s before searching. With
         * root "" the whole string is searched; with root "data" and s "data/x" the search starts
         * at "x".
         */
        private fun resolveRelative(s: String): FileNode? {
            if (root.name == s)
                return root

            val rootLen = root.name.length
            if (rootLen > s.length) return null

            var start = rootLen
            if (start > 0) start++
            return root.findNode(s, start)
        }

        /**
         * Paths outside rootPath resolve to null. rootPath ends with '/' once updateRoot has run.
         */
        fun findNodeByPath(path: String): FileNode? {
            if (!path.startsWith(rootPath)) return null
            val s = path.substring(rootPath.length)
            return resolveRelative(s)
        }

        /**
         * Returns the shared tmpRect, so the result is only valid until the next layoutFor call.
         * The root itself maps to the unit rectangle.
         */
        fun layoutFor(box: FileNode): Rect2? {
            val rc = tmpRect
            rc.reset()
            return if (root == box || root.locateNode(box, rc, 0)) rc else null
        }

        /**
         * Depth 0 is the root column; deeper columns delegate to nodeAtFraction.
         */
        fun nodeAtDepth(depth: Int, fraction: Double): FileNode? =
            if (root == rootNode)
                null
            else if (depth == 0)
                root
            else
                root.nodeAtFraction(depth, fraction)

        /**
         * Full scan into root. maxDepth is refreshed afterwards because horizontal clamping uses
         * it.
         */
        @Throws(BaseFileSystem.FileSystemException::class)
        fun scan(root: DirNode, fl: ListingWalker, startNode: FileNode?, cancelStatus: CancelStatus, prog: ProgressListener) {
            val sc = ScanContext(cancelStatus, startNode, prog)
            scanRecursive(root, fl, sc, 0)
            this.maxDepth = root.depth
        }

        /**
         * Rescans one directory already in the tree. A throwaway node with the same parent, name
         * and type collects the new listing, and its result is then moved into the existing node
         * so that references to it stay valid.
         */
        @Throws(BaseFileSystem.FileSystemException::class)
        fun rescan(path: String, fl: ListingWalker, cancelStatus: CancelStatus, listener: ProgressListener?) {
            val node = findNodeByPath(path)
            val dir = node as? DirNode
            if (dir == null) {
                App.log("DiskMap: no box for path: $path")
                return
            }
            val root2 = DirNode(dir.parent, dir.name, dir.type)
            val sc = ScanContext(cancelStatus, null, listener)
            scanRecursive(root2, fl, sc, 0)

            // Differences between old and new totals. If the directory grew from 100 to 150 bytes,
            // 50 is added to every ancestor.
            val dSize = root2.size - dir.size
            val dWeight = root2.weight - dir.weight

            // "Relink" old node to the truth
            dir.size = root2.size
            dir.weight = root2.weight
            dir.firstChild = root2.firstChild
            // Children came from the temporary node, so their parent pointers are redirected to
            // the kept node.
            var c = dir.firstChild
            while (c != null) {
                c.parent = dir
                c = c.nextSibling
            }

            if (dSize != 0L || dWeight != 0L)
                dir.parent?.propagateSize(dSize, dWeight, ArrayList(200))

            // Re-resolve current directory after rescan
            val cur = current
            // current may have been a descendant that was replaced, so it is looked up again by
            // path.
            if (cur != null) current = resolveRelative(cur.path)
        }
    }

    /**
     * Converts a screen point to a column index (pixels from the root column divided by boxWidth)
     * and a fraction of the root's height. Points left of, above or below the tree yield null.
     */
    private fun hitTestNode(x: Float, y: Float): FileNode? {
        val sysX = x - viewport.x
        val sysY = (y - viewport.y) / (viewHeight * viewport.scale)
        return if (sysX < 0 || sysY < 0 || sysY >= 1)
            null
        else
            state?.nodeAtDepth((sysX / boxWidth).toInt(), sysY)
    }

    /**
     * Scales the shared layout rectangle into pixels: columns by boxWidth and fractions by the
     * root's pixel height. offset then adds viewport.x to the column edges and viewport.y to the
     * vertical edges.
     */
    private fun getNodeRect(node: FileNode): Rect2? =
        state?.layoutFor(node)?.apply {
            val widthPx = viewHeight * viewport.scale
            top *= boxWidth
            left *= widthPx
            bottom *= boxWidth
            right *= widthPx
            offset(viewport.x.toDouble(), viewport.y)
        }

    /**
     * Returns null until the view has a height, because the vertical mapping depends on it.
     */
    private fun computeViewportForNode(node: FileNode?) =
        if (viewHeight == 0f || node == null)
            null
        else
            state?.layoutFor(node)?.let { computeViewportForRect(it) }

    /**
     * Centres the node's column horizontally, then sizes and places it to cover the band from 10%
     * to 90% of the view height. A node spanning 0.25..0.5 gets scale 3.2 and y = -0.7H, putting
     * its top at 0.1H and its bottom at 0.9H.
     */
    private fun computeViewportForRect(rect: Rect2) =
        Viewport().apply {
            x = (viewWidth / 2 - rect.centerX * boxWidth).toFloat()
            clampHorizontal(this)

            scale = 0.8f / rect.height2
            y = viewHeight * (0.1f - rect.left * scale)
        }

    /**
     * Whole tree between 10% and 90% of the view height, with the root column inset by margin.
     */
    private fun getPositionForShowAll() = Viewport(margin, (viewHeight * 0.1f).toDouble(), 0.8f.toDouble())

    /**
     * Keeps x between the position where the deepest column ends at the right margin and margin
     * itself. min is applied last, so a tree narrower than the view sits at the left margin.
     */
    private fun clampHorizontal(vp: Viewport) {
        val s = state ?: return
        vp.apply {
            x = max(x, viewWidth - (s.maxDepth + 1) * boxWidth - margin)
            x = min(x, margin)
        }
    }

    /**
     * Enforces at least the show-all scale. The tree's top may not sit below 10% of the view, and
     * its bottom may not sit above 90%.
     */
    private fun clampToBounds(target: Viewport) {
        val vp = getPositionForShowAll()
        target.apply {
            scale = max(scale, vp.scale)
            clampHorizontal(this)

            if (y > vp.y)
                y = vp.y
            else {
                val bottomSpace = (vp.y + viewHeight * vp.scale).toFloat()
                if ((y + viewHeight * scale).toFloat() < bottomSpace)
                    y = bottomSpace - viewHeight * scale
            }
        }
    }

    /**
     * Animates only when the clamped copy differs from the current viewport, so an in-bounds view
     * stays still.
     */
    private fun smoothSnapToBounds() {
        clearAnimator()
        val target = Viewport(viewport.x, viewport.y, viewport.scale)
        clampToBounds(target)

        // Viewport.equals compares x, y and scale exactly.
        if (target != viewport)
            startAnimation(target)
    }

    fun zoomToCurrent() {
        val s = state ?: return
        s.current?.let { zoomToNodeAnimated(it) }
    }

    private fun zoomToNodeAnimated(node: FileNode) {
        computeViewportForNode(node)?.let { startAnimation(it) }
    }

    private fun showAll() {
        clearAnimator()
        viewport = getPositionForShowAll()
        invalidate()
    }

    /**
     * Toggles between two views: the first call zooms out to show everything in the current node's
     * column, and a call made while already in that view zooms onto the node.
     */
    fun fitCurrentNode() {
        computeViewportForNode(state?.current)?.let {
            val allVp = getPositionForShowAll()
            allVp.x = it.x
            startAnimation(if (allVp != viewport) allVp else it)
        }
    }

    /**
     * Any previous state is replaced, not merged.
     */
    fun createState(): DiskMapState {
        invalidate()
        return DiskMapState().also { state = it }
    }

    fun restoreState(st: DiskMapState) {
        state = st
    }

    /**
     * Replaces any running animation. onDraw then drives it frame by frame.
     */
    private fun startAnimation(target: Viewport) {
        clearAnimator()
        animator = Animator(target)
        invalidate()
    }

    private fun clearAnimator() {
        animator = null
    }

    private fun resetPointers() {
        pointer1Id = -1
        pointer2Id = -1
    }

    /**
     * Uses breakText repeatedly until no more characters fit, returning how many leading
     * characters of s fit in width. Their pixel width is left in measureBuf[0] so the caller can
     * place the ellipsis.
     */
    private fun fitText(s: String, width: Float): Int {
        var w = width
        val len = s.length
        var tw = 0f
        var start = 0
        while (start < len) {
            val sl = textPaint.breakText(s, start, len, true, w, measureBuf)
            tw += measureBuf[0]
            if (sl == 0) break
            start += sl
            w -= measureBuf[0]
        }
        measureBuf[0] = tw
        return start
    }

    /**
     * Draws one box with its tinted gradient, the label and a second line showing the formatted
     * node size. Volumes also get an icon and used/total figures.
     */
    private fun drawBoxAt(canvas: Canvas, node: FileNode, doLeft: Float, doTop_: Double, doHeight_: Double) {
        // Limit real coordinates to sane values
        var doTop = doTop_
        var doHeight = doHeight_
        // Cuts boxes that start far above the screen while keeping their bottom edge, so float
        // conversion stays within a usable range.
        if (doTop < -10000) {
            doHeight -= -10000 - doTop
            doTop = -10000.0
        }

        val doBottom = (doTop + doHeight).toFloat()

        val cs = canvas.save()
        try {
            // Stretches the unit gradient to this box's size, so every box gets the full
            // white-to-grey shading.
            matrix.setScale(boxWidth, doHeight.toFloat())
            gradient.setLocalMatrix(matrix)

            canvas.translate(doLeft, doTop.toFloat())
            // Shared fillPaint is retinted per box, so the colour filter has to be set before each
            // draw.
            fillPaint.colorFilter = node.type.colorFilter
            canvas.drawRect(0f, 0f, boxWidth, doHeight.toFloat(), fillPaint)

            if (node is VolumeNode) node.icon?.draw(canvas)
        } finally {
            canvas.restoreToCount(cs)
        }

        val areaHeight = textSize
        val ctx = context
        // No label unless the box is at least one text size tall.
        if (doHeight >= areaHeight) { // Test if need to draw *any* text on the box

            // The label fades in between 1x and 1.5x the text size. With textSize 20 px, a 25 px
            // box gives (25-20)/(30-20) = 0.5, which is alpha 127.
            val hiddenHeight = if (doHeight < areaHeight * 1.5f)
                ((doHeight - areaHeight) / (areaHeight * 1.5f - areaHeight)).toFloat()
            else
                1f

            textPaint.alpha = (255 * hiddenHeight).toInt()
            // Leaves room for padding and a trailing ellipsis.
            val maxWidth = boxWidth - padding * 1.5f - ellipsisWidth
            val s = node.label
            val sl = fitText(s, maxWidth)
            val isEllipsis = node == ELLIPSIS_NODE
            // Vertically centres the label baseline in the box. For ordinary nodes the clamps
            // below then pull it inside both the box and the view.
            var textBottom = ((areaHeight - fontMetrics.descent + doHeight) / 2 + doTop).toFloat()
            val textLeft = doLeft + padding

            if (node != ELLIPSIS_NODE) {
                // Clamp text Y to never go beyond current parent box
                // so that neighbors' names don't overlap
                val minMargin = textSize / 8
                textBottom = max(textSize, textBottom)
                textBottom = min(textBottom, doBottom - minMargin)
                textBottom = min(textBottom, viewHeight - minMargin - textSize)
                textBottom = max(textBottom, doTop.toFloat() + textSize)
            }

            canvas.drawText(s, 0, sl, textLeft, textBottom, textPaint)
            if (sl < s.length) canvas.drawText("\u2026", textLeft + measureBuf[0], textBottom, textPaint)

            // Ordinary nodes show the size on a second line, faded when less than half a line of
            // space remains. The ellipsis box shows the merged size beside the ellipsis instead.
            if (!isEllipsis) {
                val dateY = textBottom + (fontMetrics.leading + textSize)
                val dateAreaHeight = doBottom - dateY
                if (dateAreaHeight > 0) {
                    val maxHeight = 0.5f * textSize
                    if (dateAreaHeight < maxHeight) textPaint.alpha = (hiddenHeight * (dateAreaHeight.toDouble() / maxHeight).toFloat() * 255).toInt()
                    val sd = MediaUtils.formatLongDate(ctx, node.size)
                    sd?.let { canvas.drawText(it, textLeft, dateY, textPaint) }
                }
            } else {
                val x = textLeft + ellipsisWidth * 1.3f
                val sd = MediaUtils.formatLongDate(ctx, node.size)
                sd?.let { canvas.drawText(it, x, textBottom, textPaint) }
            }
        }

        // Volume figures are drawn fully opaque two lines up from the box bottom, and only when
        // the total is positive.
        if (node is VolumeNode) {
            textPaint.alpha = 0xff
            val textLeft = doLeft + padding
            val textBottom = (doTop + doHeight - 3 * textSize / 2).toFloat()

            val total = node.totalBytes
            val used = node.usedBytes
            if (total > 0) {
                val percentFree = (100 * used / total).toInt()
                canvas.drawText("${ctx.getString(R.string.TXT_FREE)} $percentFree%", textLeft, textBottom, textPaint)
                canvas.drawText(
                    "${MediaUtils.formatShortDate(ctx, used)}/${MediaUtils.formatShortDate(ctx, total)}",
                    textLeft, textBottom + textSize, textPaint)
            }
        }
    }

    /**
     * Recursively draws node and its children in the next column. Each child's slot comes from
     * cumulative weight, so rounding never drifts. When a slot would be shorter than lineHeight,
     * that child and all later siblings become one ellipsis box covering the rest of the parent.
     */
    private fun drawTree(canvas: Canvas, node: FileNode, doLeft: Float, doTop: Double, doHeight: Double) {
        val doRight = doLeft + boxWidth
        val doBottom = doTop + doHeight

        // Skip drawing whatever is outside the window
        if (doRight >= 0 && doBottom >= 0)
            // Boxes entirely left of or above the view are not drawn, but their children still
            // are.
            drawBoxAt(canvas, node, doLeft, doTop, doHeight)

        // Children are skipped once the next column would start past the right edge.
        if (doRight < viewWidth && node is DirNode) {
            var c = node.firstChild
            var yStart = doTop
            var y = 0L
            while (c != null) {
                // Cumulative weight keeps child edges exact. With parent weight 10, a height of
                // 200 px and children of 6 and 4, the edges fall at 120 and 200 px.
                y += c.weight
                val tabHeight = doTop + y * doHeight / node.weight
                val childHeight = tabHeight - yStart
                // The shared ELLIPSIS_NODE accumulates the remaining siblings' sizes for this draw
                // only.
                if (childHeight < lineHeight) {
                    ELLIPSIS_NODE.size = 0
                    do {
                        ELLIPSIS_NODE.size += c!!.size
                        c = c!!.nextSibling
                    } while (c != null)
                    drawTree(canvas, ELLIPSIS_NODE, doRight, yStart, doBottom - yStart)
                    break
                }

                drawTree(canvas, c, doRight, yStart, childHeight)

                // Later siblings would start below the view, so they are skipped.
                if (yStart + childHeight >= viewHeight) break
                yStart += childHeight
                c = c.nextSibling
            }
        }
    }

    /**
     * An IndexOutOfBoundsException raised during drawing is printed instead of propagating.
     */
    override fun draw(canvas: Canvas) {
        try {
            super.draw(canvas)
        } catch (e: IndexOutOfBoundsException) {
            // Suppress IndexOutOfBoundsException thrown while drawing
            e.printStackTrace()
        }
    }

    /**
     * Advances the animator first so the tree is drawn at this frame's viewport, and requests
     * another frame while an animator is still set.
     */
    override fun onDraw(canvas: Canvas) {
        animator?.step()
        if (animator != null) invalidate()

        val s = state ?: return

        drawTree(canvas, s.root, viewport.x, viewport.y, viewport.scale * viewHeight)

        val cur = s.current
        val rootRect = cur?.let { getNodeRect(it) }
        if (rootRect != null) {
            // The highlight's vertical edges are clamped to just outside the view (stroke width +
            // 1), so a cut edge's stroke falls off-screen.
            val inset = borderPaint.strokeWidth + 1
            val top = max(-inset, rootRect.left.toFloat())
            val bottom = min(viewHeight + inset, rootRect.right.toFloat())
            if (top < bottom)
                canvas.drawRect(rootRect.top.toFloat(), top, rootRect.bottom.toFloat(), bottom, borderPaint)
        }
    }

    /**
     * Re-fits the tree when the compared sizes differ, or when the viewport still has its initial
     * zero scale, then zooms onto the current node.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val prevW = width
        val prevH = height

        super.onLayout(changed, left, top, right, bottom)

        viewWidth = width.toFloat()
        viewHeight = height.toFloat()

        if (viewWidth != prevW.toFloat() || viewHeight != prevH.toFloat() || (viewport.scale == 0.0 && !isInEditMode)) {
            clearAnimator()
            viewport = getPositionForShowAll()
            zoomToCurrent()
        }
    }

    /**
     * Handles panning and vertical pinch-zoom directly, tracking at most two pointers, and feeds
     * every event to the gesture detector. Always consumes the event.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val actionIndex = (action and MotionEvent.ACTION_POINTER_INDEX_MASK) shr MotionEvent.ACTION_POINTER_INDEX_SHIFT
        val pointerId = event.getPointerId(actionIndex)

        when (action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_DOWN -> {
                if (action == MotionEvent.ACTION_DOWN)
                    clearAnimator()

                val x = event.getX(actionIndex)
                val y = event.getY(actionIndex)
                // The first free slot takes the new pointer. A third finger is ignored.
                if (pointer1Id == -1 || pointer1Id == pointerId) {
                    pointer1Id = pointerId
                    touchPoint1.set(x, y)
                } else if (pointer2Id == -1 || pointer2Id == pointerId) {
                    pointer2Id = pointerId
                    touchPoint2.set(x, y)
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // The second pointer is promoted to the first slot, taking its last position, so a
                // pinch turns into a pan without a jump.
                if (pointerId == pointer1Id) {
                    // First finger is up. Fall back to using the second one
                    pointer1Id = pointer2Id
                    pointer2Id = -1
                    if (pointer1Id != -1)
                        touchPoint1.set(touchPoint2)
                } else if (pointerId == pointer2Id) {
                    pointer2Id = -1
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // The snap starts here before the gesture detector runs. A fling detected on this
                // same up event then clears it and starts a FlingAnimator, which snaps when it
                // ends.
                resetPointers()
                if (animator == null && state != null)
                    smoothSnapToBounds()
            }

            MotionEvent.ACTION_MOVE -> {
                if (pointer1Id != -1) {
                    val pointer1Idx = event.findPointerIndex(pointer1Id)
                    if (pointer1Idx != -1) {
                        val touchX1 = event.getX(pointer1Idx)
                        val touchY1 = event.getY(pointer1Idx)

                        // Pinch needs both a second tracked id and more than one pointer in the
                        // event.
                        val twoPointers = event.pointerCount > 1 && pointer2Id != -1
                        val pointer2Idx = if (twoPointers) event.findPointerIndex(pointer2Id) else -1

                        var touchX2 = 0f
                        var touchY2 = 0f
                        val translationX: Float
                        val translationY: Float

                        val pinching = twoPointers || pointer2Idx != -1
                        if (!pinching) {
                            translationX = touchX1 - touchPoint1.x
                            translationY = touchY1 - touchPoint1.y
                        } else {
                            touchX2 = event.getX(pointer2Idx)
                            touchY2 = event.getY(pointer2Idx)

                            translationX = (touchX1 + touchX2) / 2 - (touchPoint1.x + touchPoint2.x) / 2
                            translationY = (touchY1 + touchY2) / 2 - (touchPoint1.y + touchPoint2.y) / 2
                        }

                        // Events without movement leave the animator and viewport untouched.
                        if (translationX != 0f || translationY != 0f) {
                            clearAnimator()

                            if (pinching) {
                                // Zoom uses only the vertical distance between fingers, since only
                                // the vertical axis scales. The anchor is their vertical midpoint.
                                val startSpan = abs(touchPoint1.y - touchPoint2.y)
                                val endSpan = abs(touchY1 - touchY2)
                                val factor = endSpan / startSpan
                                val anchor = (touchY1 + touchY2) / 2
                                if (viewport.zoomBy(anchor, factor))
                                    invalidate()

                                touchPoint2.set(touchX2, touchY2)
                            }

                            // The pan is applied after the zoom, moving the midpoint by the
                            // fingers' average motion.
                            viewport.x += translationX
                            viewport.y += translationY
                            invalidate()

                            touchPoint1.set(touchX1, touchY1)
                        }
                    }
                }
            }
        }

        // Taps, double taps, long presses and flings are recognised by GestureListener from the
        // same stream.
        gestureDetector.onTouchEvent(event)

        // Keep parent views from intercepting the gesture
        parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    /**
     * Inertial scroll. Scroller offsets from (0,0) are applied as per-frame deltas to the
     * viewport.
     */
    private inner class FlingAnimator(context: Context, velocityX: Int, velocityY: Int) : Animator2() {
        private val scroller = Scroller(context).apply {
            // The range of ±10000 px bounds how far one fling can travel.
            fling(0, 0, velocityX, velocityY, -10000, 10000, -10000, 10000)
        }
        private var lastX = 0
        private var lastY = 0

        override fun step() {
            scroller.computeScrollOffset()
            val x = scroller.currX
            val y = scroller.currY
            viewport.x += (x - lastX)
            viewport.y += (y - lastY)
            lastX = x
            lastY = y
            // The fling stops and snaps back once the scroller ends or the tree has left the view
            // entirely on any side.
            if (scroller.isFinished ||
                viewport.x >= viewWidth || viewport.y >= viewHeight ||
                viewport.y + viewHeight * viewport.scale < 0 ||
                viewport.x + ((state?.maxDepth ?: 0) + 1) * boxWidth < 0
            ) {
                clearAnimator()
                smoothSnapToBounds()
            }
        }
    }

    /**
     * 500 ms ease-in-out from the viewport at construction to target. Each frame sets viewport =
     * target - (1 - progress) * delta.
     */
    private inner class Animator(val target: Viewport) : Animator2() {
        val interpolator = AccelerateDecelerateInterpolator()
        /**
         * Difference between target and the starting viewport, taken once in init.
         */
        val delta: Viewport
        val startTime: Long

        /**
         * Lets updateRoot shift the destination when the root changes mid-animation, scaling the
         * remaining delta by the same factor.
         */
        fun adjustTarget(translatedX: Float, translatedY: Double, scaled: Double) {
            target.translate(translatedX, translatedY, scaled)

            delta.x *= scaled.toFloat()
            delta.y *= scaled
            delta.scale *= scaled
        }

        override fun step() {
            // Elapsed fraction of the 500 ms duration. Values at or beyond 1 end the animation.
            var frac = (AnimationUtils.currentAnimationTimeMillis() - startTime).toFloat() / 500
            if (frac >= 1) {
                clearAnimator()
                // The target object itself becomes the viewport, and the snap then corrects
                // anything out of bounds.
                viewport = target
                smoothSnapToBounds()
            } else {
                frac = 1 - interpolator.getInterpolation(frac)
                viewport.x = target.x - frac * delta.x
                viewport.y = target.y - frac * delta.y
                viewport.scale = target.scale - frac * delta.scale
            }
        }

        /**
         * Must run after viewport is current, since delta is measured from it.
         */
        init {
            delta = Viewport(target.x, target.y, target.scale).apply {
                x -= viewport.x
                y -= viewport.y
                scale -= viewport.scale
            }
            startTime = AnimationUtils.currentAnimationTimeMillis()
        }
    }

    /**
     * Turns taps into navigation or zooming, double taps into a 4x zoom, flings into FlingAnimator
     * and long presses into a context menu.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Finds the first child of box whose slot is shorter than lineHeight, the same cut-off
         * drawTree uses for its ellipsis, and zooms onto the band from that child to the end of
         * box.
         */
        private fun zoomToChildAt(box: DirNode) {
            val s = state ?: return
            // Find the first child too small to show its own label
            val totalHeight = viewHeight * viewport.scale
            val totalWeight = s.root.weight
            var nRect: Rect2? = null
            var boxTop = 0.0
            var y = 0L
            var c = box.firstChild
            while (c != null) {
                y += c.weight
                val boxBottom = y * totalHeight / totalWeight
                // Slot height measured in pixels at the current scale, relative to the root's
                // weight.
                if (boxBottom - boxTop < lineHeight) {
                    val boxRect = s.layoutFor(box)
                    if (boxRect != null) {
                        // layoutFor returns one shared rectangle, so box's right edge must be
                        // copied before the child's lookup overwrites it.
                        val right = boxRect.right
                        val childRect = s.layoutFor(c)
                        if (childRect != null) {
                            childRect.right = right
                            nRect = childRect
                        }
                    }
                    break
                }
                c = c.nextSibling
                boxTop = boxBottom
            }

            val rect = nRect
            if (rect != null)
                startAnimation(computeViewportForRect(rect))
        }

        /**
         * Boxes too small to read zoom into their parent's merged area. Readable ones make the
         * pane active and navigate to the node, then animate to it.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val s = state ?: return true
            val node = hitTestNode(e.x, e.y) ?: return false
            // Node's pixel height: its share of the root weight times the root's pixel height.
            val height = (node.weight * (viewHeight * viewport.scale) / s.root.weight).toFloat()
            if (height < lineHeight) {
                node.parent?.let { zoomToChildAt(it) }
            } else {
                val p = pane
                p.activate()
                val path = s.rootPath + node.path
                // If the view already shows this node, within 5dp and at the same scale,
                // navigation is told not to open it.
                computeViewportForNode(node)?.let { vp ->
                    val near = viewport.isNear(vp, 5 * density)
                    p.navigate(path, force = false, dontOpen = near, quiet = false) {
                        startAnimation(vp)
                    }
                }
            }
            return true
        }

        /**
         * Zooms 4x around the tap's height, moves the tapped point to the view centre, clamps,
         * then animates.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            Viewport(viewport.x, viewport.y, viewport.scale).apply {
                zoomBy(e.y, 4f)
                x += viewWidth / 2 - e.x
                y += viewHeight / 2 - e.y
                clampToBounds(this)
                startAnimation(this)
            }
            resetPointers()
            return true
        }

        /**
         * Replaces any animation, including the snap started on ACTION_UP.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            clearAnimator()
            animator = FlingAnimator(context, velocityX.toInt(), velocityY.toInt())
            invalidate()
            return true
        }

        /**
         * Navigates to the pressed node and, if the view still has a state when navigation reports
         * back, zooms to it and shows the adapter's context menu.
         */
        override fun onLongPress(e: MotionEvent) {
            hitTestNode(e.x, e.y)?.let { node ->
                val p = pane
                p.navigate("${state?.rootPath}${node.path}", force = false, quiet = false) { le ->
                    if (this@DiskMapView.state != null) {
                        zoomToNodeAnimated(node)
                        p.adapter.showContextMenu(le, this@DiskMapView)
                    }
                }
            }

            resetPointers()
        }
    }

    /**
     * Iterates one directory's entries for scanRecursive, classifying each entry as file or
     * directory and skipping the rest.
     */
    class ListingWalker(private val de: DirEntry, private val cancelStatus: CancelStatus) {

        companion object {
            // Special system dirs skipped under the local root
            private val SKIPPED_DIRS = arrayOf("acct", "proc", "sys")
        }

        /**
         * Stored so moveNext can compare it by identity with each child directory's filesystem.
         */
        private val fileSystem = de.onBind()
        /**
         * When the filesystem is local, pathPrefix is "/" and name2 is in SKIPPED_DIRS, the walker
         * gets an empty list and yields nothing.
         */
        private val children = if (fileSystem is LocalFileSystem && de.pathPrefix == "/" && de.name2 in SKIPPED_DIRS)
            EntryList()
        else
            fileSystem.listChildren(BaseFileSystem.DirListing(de, cancelStatus))

        private lateinit var currLe: ListEntry
        private var index = -1
        var isDir: Boolean = false
            private set

        /**
         * Valid only after moveNext returned true with isDir set, because currLe must be a
         * DirEntry.
         */
        fun openDir() =
            ListingWalker(currLe as DirEntry, cancelStatus)

        /**
         * Advances to the next usable entry. Symbolic links are skipped. MimeTyped entries count
         * as files. DirEntry entries count as directories only if bound to the same filesystem
         * object and not volumes. Entries of any other kind are also skipped.
         */
        fun moveNext(): Boolean {
            do {
                if (++index >= children.size) return false
                val de = children[index]
                currLe = de

                if (de is SymbolicLinkFile)
                    continue
                isDir = false
                if (de is MimeTyped) {
                    break
                }
                if (de is DirEntry) {
                    // Directories on a different filesystem object and volumes are not descended
                    // into.
                    if (de.onBind() !== fileSystem || currLe is VolumeEntry)
                        continue
                    // Let's not scan network/archives!
                    isDir = true
                    break
                }
            } while (true)
            return true
        }

        val currentSize get() = currLe.size
        val currentName get() = currLe.displayName
    }

    /**
     * Installs a new root tree. A full reset selects currentDir and shows everything. Otherwise
     * the viewport is adjusted so the previous root stays where it was on screen.
     */
    fun updateRoot(path: String, rootBox: DirNode, fullReset: Boolean, currentDir: String) {
        val s = state ?: return
        s.rootPath = path + "/"

        if (fullReset) {
            s.root = rootBox
            setCurrentDir(currentDir)
            showAll()
        } else {
            // Weight of the old root, read before the swap so the new root's weight can be
            // compared with it.
            val origRoot = s.root
            val rootWeight = origRoot.weight
            s.root = rootBox
            if (s.current != null) {
                s.layoutFor(origRoot)?.let { rect ->
                    // Make it appear the same fragment is focused
                    val translatedX = -boxWidth
                    // Scale factor that keeps the old root at the same pixel height: with a new
                    // root weighing 200 and an old root weighing 50, scale grows 4x. The
                    // horizontal shift of one box width keeps the old root's column in place when
                    // it sits one level below the new root.
                    val scaled = 1.0 * rootBox.weight / rootWeight
                    val translatedY = -rect.left * viewHeight * viewport.scale * scaled

                    viewport.translate(translatedX, translatedY, scaled)
                    // A running Animator is shifted by the same amounts. A running fling isn't
                    // adjusted.
                    val anim = animator as? Animator
                    anim?.adjustTarget(translatedX, translatedY, scaled)
                }
            }
        }

        invalidate()
    }

    /**
     * Re-zooms and redraws only when the resolved node changes. A path that isn't found clears the
     * highlight.
     */
    fun setCurrentDir(path: String) {
        val s = state ?: return
        val c = s.findNodeByPath(path)
        if (s.current != c) {
            s.current = c
            zoomToCurrent()
            invalidate()
        }
    }

    /**
     * Drops the tree and any animation. onDraw then draws nothing until a state is set again.
     */
    fun reset() {
        state = null
        clearAnimator()
    }

    companion object {
        /**
         * One-element buffer shared by fitText and drawBoxAt to carry the fitted text width.
         */
        private val measureBuf = floatArrayOf(0f)
        /**
         * Larger sizes first, then larger weights, then case-insensitive name order, so the
         * biggest entries sit at the top of each column.
         */
        private val SORT_ORDER = Comparator<FileNode> { n1, n2 ->
            if (n1.size > n2.size)
                -1
            else if (n1.size < n2.size)
                1
            else if (n1.weight > n2.weight)
                -1
            else if (n1.weight < n2.weight)
                1
            else
                n1.name.compareTo(n2.name, true)
        }

        /**
         * Shared placeholder drawn in place of siblings too small to show individually. drawTree
         * overwrites its size on each use.
         */
        private val ELLIPSIS_NODE = FileNode(null, "\u2026", FileNode.NodeType.TYPE_ELLIPSIS)
    }
}
