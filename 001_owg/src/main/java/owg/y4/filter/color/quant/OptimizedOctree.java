/*
 * Builds a colour palette for a region by inserting each pixel into an octree of depth maxDepth,
 * after dropping low bits per channel. Leaves under sparse nodes are then folded into their
 * parents until no more than the requested number of colours remain. Each leaf becomes a palette
 * entry holding the rounded mean of its pixels, written depth-first, and inner nodes get bounding
 * boxes of the colours below them. getClosest either scans the palette linearly by L1 distance or,
 * for larger palettes, runs a best-first tree search guided by those boxes.
 */
package owg.y4.filter.color.quant;

import java.awt.Rectangle;
import java.util.PriorityQueue;

public class OptimizedOctree
    implements Palette
{
    protected class OctreeNode
        implements Comparable<OctreeNode>
    {
        protected int depth;

        /**
         * After fillPaletteRecursive, a leaf's min and max both equal its palette colour, and an inner
         * node's bounds enclose the colours below it.
         */
        protected int minR;
        protected int maxR;
        protected int minG;
        protected int maxG;
        protected int minB;
        protected int maxB;

        /**
         * Scratch key that getClosest sets just before a node is queued; compareTo orders by it.
         */
        protected int priority;
        protected OctreeNode[] children = new OctreeNode[8];
        protected int numChildren;
        /**
         * The sums and pixelCount feed the mean in writeColor; referenceCount is what merging
         * compares against.
         */
        protected long rSum;
        protected long gSum;
        protected long bSum;
        protected long referenceCount;
        protected long pixelCount;

        /**
         * Returns the L1 distance to a leaf's colour, or to an inner node's box, which is zero
         * inside it; with red bounds 10..20, r = 25 gives 5 and r = 15 gives 0. A box encloses its
         * leaves' colours, so this never exceeds any leaf's distance below it.
         */
        protected int getPriority(int r, int g, int b)
        {
            if (numChildren == 0) //leaf node
            {
                return Math.abs(r - minR) + Math.abs(g - minG) + Math.abs(b - minB);
            }
            else
            {
                return (r > minR ? (r < maxR ? 0 : r - maxR) : minR - r) +
                       (g > minG ? (g < maxG ? 0 : g - maxG) : minG - g) +
                       (b > minB ? (b < maxB ? 0 : b - maxB) : minB - b);
            }
        }

        @Override
        public int compareTo(OctreeNode other)
        {
            return priority - other.priority;
        }
    }

    /**
     * Indexed by the strip amounts, so stripR, stripG and stripB must each be 0..8.
     */
    protected final int[] stripAddRed = { 0, 0, 1, 2, 4, 8, 16, 32, 64 };
    protected final int[] stripAddGreen = { 0, 0, 2, 2, 4, 6, 12, 12, 32 };
    protected final int[] stripAddBlue = { 0, 1, 2, 4, 8, 16, 32, 64, 128 };

    protected OctreeNode root;
    protected int colorCount;
    protected int desiredColorCount;
    protected int maxDepth;

    protected long minimumReferenceCount;
    protected byte[] palette;
    protected int paletteIndex;

    public OptimizedOctree(byte[] src, int srcWidth, Rectangle subRect, int desiredColorsCount, int maxDepth, int stripR, int stripG, int stripB)
    {
        root = new OctreeNode();
        root.maxR = 0xff;
        root.maxG = 0xff;
        root.maxB = 0xff;
        this.maxDepth = maxDepth;
        desiredColorCount = desiredColorsCount;

      
        for (int dy = 0; dy < subRect.height; dy++)
        {
        	 int index = ((subRect.y + dy) * srcWidth + subRect.x) * 4;
        	 for (int dx = 0; dx < subRect.width; dx++)
	         {
	        	 int iR = src[index + 0] & 0xff;
	        	 int iG = src[index + 1] & 0xff;
	        	 int iB = src[index + 2] & 0xff;
	        	 
	             //strip some bits to reduce color depth       
	             iR = iR >> stripR;
	             iR = iR << stripR;
	             iG = iG >> stripG;
	             iG = iG << stripG;
	             iB = iB >> stripB;
	             iB = iB << stripB;
	
	
	             //add an offset to move the stripped values into their cube
	             iR = iR + stripAddRed[stripR];
	             iG = iG + stripAddGreen[stripG];
	             iB = iB + stripAddBlue[stripB];
	
	             int color = (iR << 16) | (iG << 8) | (iB);
	             addColor(root, color);
	             
	             index += 4;
	         }
        }
        

        minimumReferenceCount = 2145630545L;
        getMinimumReferenceCount(root);
        long least = minimumReferenceCount;
        // Each pass merges under nodes whose count is at most least, which rises by the tree's
        // minimum: with minimum 1 the threshold runs 1, 2, 3 until the colour count is low enough.
        while (colorCount > desiredColorsCount)
        {
            mergeLeast(root, least);
            least += minimumReferenceCount;
        }

        // colorCount must equal the leaf count here, since fillPaletteRecursive writes three bytes
        // per leaf.
        palette = new byte[3 * colorCount];
        paletteIndex = 0;
        fillPaletteRecursive(root);
    }

    protected void getMinimumReferenceCount(OctreeNode node)
    {
        if (node.referenceCount < minimumReferenceCount)
        {
            minimumReferenceCount = node.referenceCount;
        }
        for (int i = 0; i < 8; i++)
        {
            if (node.children[i] != null)
            {
                getMinimumReferenceCount(node.children[i]);
            }
        }
    }

    /**
     * Skips any node above the threshold along with its subtree, and stops once the target is
     * reached. Inner children are recursed into; leaf children have their sums and pixel counts
     * folded into this node and are removed, each removal lowering colorCount. If a removal drops
     * below the target, a fresh leaf carrying the node's totals is put back. A node left childless
     * is a leaf and is counted once at the end.
     */
    protected void mergeLeast(OctreeNode node, long least)
    {
        if (node.referenceCount > least)
        {
            return;
        }
        if (colorCount == desiredColorCount)
        {
            return;
        }

        for (int i = 0; i < 8; i++)
        {
            if (node.children[i] != null)
            {
                if (node.children[i].numChildren > 0)
                {
                    mergeLeast(node.children[i], least);
                }
                else
                {
                    if (node.referenceCount <= least)
                    {
                        node.pixelCount += node.children[i].pixelCount;
                        node.rSum += node.children[i].rSum;
                        node.gSum += node.children[i].gSum;
                        node.bSum += node.children[i].bSum;
                        node.children[i] = null;
                        node.numChildren--;
                        colorCount--;
                        if (colorCount < desiredColorCount)
                        {
                            node.children[i] = new OctreeNode();
                            node.children[i].depth = node.depth + 1;
                            node.children[i].rSum = node.rSum;
                            node.children[i].gSum = node.gSum;
                            node.children[i].bSum = node.bSum;
                            node.children[i].pixelCount = node.pixelCount;
                            node.numChildren++;
                            colorCount++;
                            break;
                        }
                    }
                }
            }
        }
        if (node.numChildren == 0)
        {
            colorCount++;
        }
    }

    protected void writeColor(OctreeNode node)
    {
        // Rounded mean: rSum 1000 over 3 pixels gives (1000 + 1) / 3 = 333. Every leaf reaching
        // here needs a nonzero pixelCount.
        node.minR = (int)((node.rSum + (node.pixelCount / 2)) / node.pixelCount);
        node.maxR = node.minR;
        palette[paletteIndex] = (byte)node.minR;
        node.minG = (int)((node.gSum + (node.pixelCount / 2)) / node.pixelCount);
        node.maxG = node.minG;
        palette[paletteIndex + 1] = (byte)node.minG;
        node.minB = (int)((node.bSum + (node.pixelCount / 2)) / node.pixelCount);
        node.maxB = node.minB;
        palette[paletteIndex + 2] = (byte)node.minB;
        paletteIndex += 3;
    }

    /**
     * Children are filled first, so their bounds are final before widening the parent's. Only min
     * is reset: max starts at zero on created nodes and at 0xff on the root.
     */
    protected void fillPaletteRecursive(OctreeNode node)
    {
        if (node.numChildren == 0)
        {
            writeColor(node);
        }
        else
        {
        	node.minR = 0xff;
        	node.minG = 0xff; 
        	node.minB = 0xff; 
        	
            for (int i = 0; i < 8; i++)
            {
                if (node.children[i] != null)
                {
                    fillPaletteRecursive(node.children[i]);
                    if (node.children[i].minR < node.minR)
                    {
                        node.minR = node.children[i].minR;
                    }
                    if (node.children[i].maxR > node.maxR)
                    {
                        node.maxR = node.children[i].maxR;
                    }
                    if (node.children[i].minG < node.minG)
                    {
                        node.minG = node.children[i].minG;
                    }
                    if (node.children[i].maxG > node.maxG)
                    {
                        node.maxG = node.children[i].maxG;
                    }
                    if (node.children[i].minB < node.minB)
                    {
                        node.minB = node.children[i].minB;
                    }
                    if (node.children[i].maxB > node.maxB)
                    {
                        node.maxB = node.children[i].maxB;
                    }
                }
            }
        }
    }

    protected void setUpColor(OctreeNode node, int color)
    {
        // colorCount rises only on a leaf's first pixel, so it counts distinct leaves.
        colorCount += (node.referenceCount == 0 ? 1 : 0);
        node.referenceCount++;
        node.pixelCount++;
        node.rSum += (long)((color >>> 16) & 0xff);
        node.gSum += (long)((color >>> 8) & 0xff);
        node.bSum += (long)(color & 0xff);
    }

    protected void addColor(OctreeNode node, int color)
    {
        if (node.depth < maxDepth)
        {
            // Each level takes bit 7 - depth of red, green and blue. For (200, 100, 50), depth 0
            // gives index 4 (red 1, green 0, blue 0) and depth 1 gives 6.
            int rgt = 1 & (color >> (23 - node.depth));
            int ggt = 1 & ((byte)((short)color >> (15 - node.depth)));
            int bgt = 1 & ((byte)((byte)color >> (7 - node.depth)));
            int index = (rgt << 2) | (ggt << 1) | (bgt);

            // Inner nodes count every pixel passing through, so before merging a parent's count
            // equals the sum of its children's.
            node.referenceCount++;

            if (node.children[index] == null)
            {
                node.children[index] = new OctreeNode();
                node.children[index].depth = node.depth + 1;
                node.numChildren++;
            }
            addColor(node.children[index], color);
        }
        else
        {
            setUpColor(node, color);
        }
    }

    @Override
    public void getClosest(byte[] out, int outOff, int r, int g, int b)
    {
        // Fewer than 768 bytes means fewer than 256 colours, which are scanned linearly; the
        // strict < keeps the first entry on ties.
        if (palette.length < 768)
        {
            long maxDist = Integer.MAX_VALUE;
            int maxP = 0;
            for (int p = 0; p < palette.length; p += 3)
            {
                long dist = (Math.abs((palette[p] & 0xff) - r) + Math.abs((palette[p + 1] & 0xff) - g) + Math.abs((palette[p + 2] & 0xff) - b));
                if (dist < maxDist)
                {
                    maxDist = dist;
                    maxP = p;
                }
            }
            
            out[outOff] =     palette[maxP];
            out[outOff + 1] = palette[maxP + 1];
            out[outOff + 2] = palette[maxP + 2];
            
        }
        else
        {
            OctreeNode node;
            PriorityQueue<OctreeNode> queue = new java.util.PriorityQueue<>();

            queue.offer(root);
            // Nodes leave the queue in order of their distance bound, and an inner bound never
            // exceeds its leaves' distances, so the first leaf polled is a nearest colour by L1. A
            // childless root is returned at once.
            while ((node = queue.poll()).numChildren > 0)
            {
                for (int i = 0; i < 8; i++)
                {
                    if (node.children[i] != null)
                    {
                        node.children[i].priority = node.children[i].getPriority(r, g, b);
                        queue.offer(node.children[i]);
                    }
                }
            }

            out[outOff] =     (byte)node.minR;
            out[outOff + 1] = (byte)node.minG;
            out[outOff + 2] = (byte)node.minB;
        }
    }
}
