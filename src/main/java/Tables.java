/**
 * Four parallel three-entry arrays giving particle sprite positions and sizes.
 */
public interface Tables {
   int[] particleX = new int[] {114, 114, 114};
   int[] particleY = new int[] {30, 24, 17};
   int[] particleWidths = new int[] {4, 6, 7};
   int[] particleHeights = new int[] {4, 6, 7};
}
