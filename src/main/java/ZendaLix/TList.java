/*
 * Holds objects in a plain array that is replaced by a copy one slot longer on each add, with a
 * null array standing for an empty list. Lookups compare by identity, reads out of range return
 * null, and copying clones TComplex items and deep-copies Double arrays while sharing
 * non-Cloneable items.
 */
package ZendaLix;

//==============================================================================

public class TList {

    /**
     * Null means empty: length() reports 0 and getItem, getFirst and getLast return null.
     */
    private Object[] container = null;

    

    public int length() {
        if (container != null) return container.length;
        else return 0;
    }

    public Object[] getContainer() {
        return container;
    }

    /**
     * Goes through copy, so the items are cloned or shared by its rules rather than the given
     * array being kept.
     */
    public void setContainer(Object[] value) {
        this.copy(value);
    }
    
    public void setContainer(double[] value) {
    	// The array's runtime type is Double[], so until addItem or copy replaces it, setItem with
    	// anything other than a Double throws ArrayStoreException.
    	Object[] ret = new Double[value.length];
    	for (int i = 0; i < ret.length; i++) {
    		ret[i] = value[i];
    	}
        container = ret;
    }

    public Object getItem(int index) {
        if (container != null && index >= 0 && index < container.length) {
            return container[index];
        } else {
            return null;
        }
    }
    
    public void setItem(int index, Object object) {
        // No bounds or null check here: a bad index or an empty list throws.
        container[index] = object;
    }

    public int getItemIndex(Object search) {
        int ret = -1;
        if (container != null) {
            for (int i = 0; i < container.length; i++) {
                // Matches by reference, not equals, and returns the first hit or -1.
                if (search == container[i]) {
                    ret = i;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized void empty() {
        container = null;
        System.gc();
    }

    public void copy(TList source) {
        copy(source.container);
    }

    public synchronized void copy(Object[] source) {
        if (source == null) {
            empty();
            return;
        }
        synchronized (source) {
            empty();
            container = new Object[source.length];
            synchronized (container) {
                if (source != null && source.length > 0) {
                    for (int i = 0; i < source.length; i++) {
                        Class clss;
                        clss = source[i].getClass();
                        // Arrays count as Cloneable, so Double[] items reach the
                        // element-by-element copy, and Cloneable classes other than TComplex reach
                        // stopHere; items such as Double or String are not Cloneable and are
                        // stored as the same reference.
                        if (source[i] instanceof Cloneable) {
                            if (source[i] instanceof TComplex) {
                                container[i] = ((TComplex) source[i]).clone();
                            }
                            else if (source[i] instanceof Double[]) {
                                Double[] arr = (Double[]) source[i];
                                Double[] val = new Double[arr.length];
                                for (int j = 0; j < arr.length; j++) {
                                    val[j] = new Double(arr[j].doubleValue());
                                }
                                container[i] = val;
                            }
                            else {
                                VBException.stopHere("Unimplemented for class "+source[i].getClass().getName());
                            }
                        }
                        else {
                            container[i] = source[i];
                        }
                    }
                }
            }
        }
    }

    public Object getFirst() {
        Object ret = null;
        if (container != null && container.length > 0) ret = container[0];
        return ret;
    }

    public Object getLast() {
        Object ret = null;
        if (container != null && container.length > 0) ret = container[container.length-1];
        return ret;
    }

    public Object getNext(Object value) {
        int index = getIndex(value);
        // Null when the value is the last item or is not found by reference.
        if (index >= 0 && index+1 < container.length) {
            return container[index+1];
        } else {
            return null;
        }
    }

    public int getIndex(Object value) {
        int ret = -1;
        for (int i = 0; i < container.length; i++) {
            if (value == container[i]) {
                ret = i;
                break;
            }
        }
        return ret;
    }


    public long addItem(Object object) {
        if (container == null) {
            container = new Object[1];
            container[0] = object;
        }
        else {
            Object[] array = new Object[container.length];
            for (int i = 0; i < container.length; i++) {
                array[i] = container[i];
            }
            container = new Object[array.length + 1];
            for (int i = 0; i < array.length; i++) {
                container[i] = array[i];
            }
            {
                container[container.length - 1] = object;
                array = null;
                System.gc();
            }
        }
        // Returns the new item's index, e.g. 3 after adding to a list of three.
        return (long)(container.length-1);
    }

    public String toString(){
        // Prints the array's default Object text, or null, followed by its length when present.
        String ret = this.getClass().getSimpleName()+": " + container;
        if (container != null) ret += ", ["+ container.length +"]";
        return ret;
    }
    
}	// public class TList


//==============================================================================
