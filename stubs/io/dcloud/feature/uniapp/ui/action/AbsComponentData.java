// Stand-in for the app runtime's component data, handed to a component when it is created.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData<T> {
}
