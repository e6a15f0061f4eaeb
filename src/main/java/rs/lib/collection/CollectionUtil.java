package rs.lib.collection;

import java.util.Collection;
import java.util.List;

/**
 * Runs an action on each element, or finds the first element that meets a condition; the action
 * and the condition read the current element with getElement().
 */
public class CollectionUtil {

	public static abstract class ElementAction<T> {
		private T element;

		public T getElement() {
			return element;
		}

		public abstract void run();
	}

	public static abstract class ElementCondition<T> {
		private T element;

		public T getElement() {
			return element;
		}

		protected abstract boolean condition();
	}

	public static <T> void forEach(Collection<T> collection, ElementAction<T> action) {
		for (T element : collection) {
			// One action object is reused for every element. getElement() is overwritten at each
			// step and still holds the last element afterwards.
			action.element = element;
			action.run();
		}
	}

	/**
	 * The first element for which the condition holds, or null.
	 */
	public static <T> T find(List<T> list, ElementCondition<T> condition) {
		// Null comes both from an empty list and from no match.
		for (T element : list) {
			condition.element = element;
			if (condition.condition()) return element;
		}
		return null;
	}
}
