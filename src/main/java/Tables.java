public interface Tables {
   int[] bandA = new int[] {114, 114, 114};
   int[] bandB = new int[] {30, 24, 17};
   int[] bandC = new int[] {4, 6, 7};
   int[] bandD = new int[] {4, 6, 7};
}
