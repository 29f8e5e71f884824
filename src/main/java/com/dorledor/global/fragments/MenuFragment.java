/*
 * Builds and drives a navigation drawer as a two-level expandable list of menu items, some with
 * child items, some opening a fragment or URL, plus a login/logout entry. update() rebuilds the
 * item list and binds it to the adapter, choosing destinations by login and training state. The
 * click listeners route to clickedGroup and clickedChildren, which expand, collapse, confirm
 * logout, redirect to login or ask MenuActivity to show content. selectedPosition is shared with
 * the inner adapter, which shows the selection bar only on the matching row when rows are rebound.
 * update() must run before selectMenuItem, since that method uses menuAdapter.
 */
package com.dorledor.global.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.dorledor.global.R;
import com.dorledor.global.activities.MenuActivity;
import com.dorledor.global.adapters.MenuAdapter;
import com.dorledor.global.customviews.AlertView;
import com.dorledor.global.customviews.winterduel.AnimatedExpandableListView;
import com.dorledor.global.datas.HomeFragmentData;
import com.dorledor.global.fragments.tims.DashBoardFragment;
import com.dorledor.global.fragments.tims.GetStartedFragment;
import com.dorledor.global.fragments.tims.ViewDesignsFragment;
import com.dorledor.global.fragments.tims.WalkHistoryFragment;
import com.dorledor.global.fragments.tims.WalkingSessionFragment;
import com.dorledor.global.helpers.FacebookHelper;
import com.dorledor.global.interfaces.AlertCallback;
import com.dorledor.global.interfaces.MenuActivityInterface;
import com.dorledor.global.interfaces.StateConstants;
import com.dorledor.global.manager.WalkTracker;
import com.dorledor.global.models.DrawerMenuItem;
import com.dorledor.global.models.User;
import com.dorledor.global.utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends Fragment {

	private SlidingMenuAdapter menuAdapter;
	/**
	 * Selected {group, child}; -1 means none, and a child of -1 marks a group selection. Read by
	 * SlidingMenuAdapter on each row bind.
	 */
	private int[] selectedPosition = new int[] { -1, -1 };
	private AnimatedExpandableListView menuList;
	/**
	 * Rebuilt from scratch on each update(); the index of each entry is the group position used by
	 * MenuItemIdentifier and the click handlers.
	 */
	private List<DrawerMenuItem> menuItems = new ArrayList<DrawerMenuItem>();
	/**
	 * One Bundle reused for every login redirect from clickedChildren, so each redirect overwrites
	 * the same two keys.
	 */
	private Bundle params = new Bundle();

	private MenuActivity getMenuActivity() {
		return (MenuActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		menuList = (AnimatedExpandableListView) view.findViewById(R.id.menu_list);

		// Returning true consumes the child click so only clickedChildren reacts.
		menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
				clickedChildren(groupPosition, childPosition);
				return true;
			}
		});

		// For the two groups matched below, the arrow is rotated before the state changes (90 when
		// opening, 0 when closing) and true is returned so the list's default toggle does not run
		// on top of the animated one in clickedGroup; other groups return false and keep the
		// default handling.
		menuList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, final View view, int groupPosition, long id) {
				boolean result;
				if (groupPosition == MenuActivityInterface.MenuItemIdentifier.TIMS_START_ACTIVITY.groupPosition) {
					if (!menuList.isGroupExpanded(groupPosition)) {
						view.findViewById(R.id.iv_arrow).setRotation(90);
					}else {
						view.findViewById(R.id.iv_arrow).setRotation(0);
					}
					clickedGroup(groupPosition);
					result = true;
				} else if (groupPosition == MenuActivityInterface.MenuItemIdentifier.START_ACTIVITY.groupPosition) {
					if (!menuList.isGroupExpanded(groupPosition)) {
						view.findViewById(R.id.iv_arrow).setRotation(90);
					}else {
						view.findViewById(R.id.iv_arrow).setRotation(0);
					}
					clickedGroup(groupPosition);
					result = true;
				} else {
					clickedGroup(groupPosition);
					result = false;
				}
				return result;
			}
		});

		// The list must be populated before selectMenuItem, which reads menuAdapter and simulates
		// a click on the HOME entry.
		update();
		selectMenuItem(MenuActivityInterface.MenuItemIdentifier.HOME);
	}

	
	
	/**
	 * Does nothing until the view exists, because menuList is only assigned in onViewCreated.
	 * Adding, removing or reordering entries shifts every later group position, so
	 * MenuItemIdentifier values must keep matching this order.
	 */
	public void update() {
		if (getView() != null) {
			
			// Logged in means a current user with a non-empty id; otherwise the protected TIMS
			// children point to GetStartedFragment.
			boolean isUserLoggedIn = User.CurrentUser != null && !TextUtils.isEmpty(User.CurrentUser.userId);
			
			menuItems.clear();

			DrawerMenuItem item = new DrawerMenuItem();
			item.textResource = R.string.menu;
			item.hasBottomPadding = true;
			menuItems.add(item);

			menuItems.add(DrawerMenuItem.createFragmentLink(R.string.home, HomeFragment.class));
			
			
			// TIMS Group
			DrawerMenuItem timsItem = new DrawerMenuItem();			
			timsItem.hasArrow = true;
			timsItem.textResource = R.string.tims;
			menuItems.add(timsItem);

			
	
			// Three-way choice: logged out gives GetStartedFragment; logged in with training
			// started gives WalkingSessionFragment; logged in otherwise gives DashBoardFragment.
			item = DrawerMenuItem.createFragmentLink(R.string.start_activity, isUserLoggedIn ? WalkTracker.getInstance().isTrainingStarted() ? WalkingSessionFragment.class : DashBoardFragment.class : GetStartedFragment.class);
			timsItem.children.add(item);
			
			
			item = DrawerMenuItem.createFragmentLink(R.string.view_designs, isUserLoggedIn ? ViewDesignsFragment.class : GetStartedFragment.class);
			timsItem.children.add(item);
			

			item = DrawerMenuItem.createFragmentLink(R.string.tims_how_it_works, com.dorledor.global.fragments.tims.HowItWorksFragment.class);
			timsItem.children.add(item);
			
			item = DrawerMenuItem.createFragmentLink(R.string.running_history, isUserLoggedIn ? WalkHistoryFragment.class : GetStartedFragment.class);
			timsItem.children.add(item);
		
						
			
			// GOMC Group
			DrawerMenuItem catwalkItem = new DrawerMenuItem();
			catwalkItem.hasArrow = true;
			catwalkItem.textResource = R.string.gomc;
			menuItems.add(catwalkItem);
			
			
			item = DrawerMenuItem.createFragmentLink(R.string.start_activity, GomcActivityFragment.class);
			catwalkItem.children.add(item);

			item = DrawerMenuItem.createFragmentLink(R.string.catwalk_gallery, GalleryFragment.class);
			catwalkItem.children.add(item);

			item = DrawerMenuItem.createFragmentLink(R.string.history, HistoryFragment.class);
			catwalkItem.children.add(item);

			item = DrawerMenuItem.createFragmentLink(R.string.how_it_works_gomc, HowItWorksFragment.class);
			catwalkItem.children.add(item);

			
			// SHOP group

			DrawerMenuItem shopItem = new DrawerMenuItem();
			shopItem.textResource = R.string.shop;			
			menuItems.add(shopItem);
			
			menuItems.add(DrawerMenuItem.createFragmentLink(R.string.collection_and_offers, SpecialsFragment.class));
			
			menuItems.add(DrawerMenuItem.createFragmentLink(R.string.shop_online, ShopOnlineFragment.class));
			
			menuItems.add(DrawerMenuItem.createFragmentLink(R.string.store_finder, CatwalkMapFragment.class));


			DrawerMenuItem hearItItem = new DrawerMenuItem();
			hearItItem.textResource = R.string.hear_it;
			// The same fragment class as the tech clinic entry; clickedGroup tells them apart by
			// group position and opens a URL for the tech clinic instead.
			hearItItem.contentClass = HearItFromFragment.class;
			menuItems.add(hearItItem);
			
			
			// techclinic
			DrawerMenuItem techClinicItem = new DrawerMenuItem();
			techClinicItem.textResource = R.string.tech_clinic;
			techClinicItem.contentClass = HearItFromFragment.class;
			menuItems.add(techClinicItem);

			DrawerMenuItem termsItem = new DrawerMenuItem();
			termsItem.textResource = R.string.terms_conditions_text;
			termsItem.contentClass = TermsFragment.class;
			menuItems.add(termsItem);
			

			// LOGIN BUTTON
			DrawerMenuItem loginItem = new DrawerMenuItem();
			loginItem.textResource = R.string.login_with_fb;
			// Second label for the same entry, presumably shown by the adapter once a user is
			// logged in.
			loginItem.alternativeTextResource = R.string.logout;
			loginItem.isClickable = true;
			loginItem.hasIndent = false;
			loginItem.contentClass = GetStartedFragment.class;
			menuItems.add(loginItem);

			
			DrawerMenuItem eulaItem = new DrawerMenuItem();
			eulaItem.textResource = R.string.eula;
			eulaItem.contentClass = EulaFragment.class;
			menuItems.add(eulaItem);

			
			// The adapter is created once; later calls swap its items and refresh, keeping the
			// expand state held by the list.
			if (menuAdapter == null) {
				menuAdapter = new SlidingMenuAdapter(getActivity(), R.layout.list_item_menu, menuItems.toArray(new DrawerMenuItem[0]));
				menuList.setAdapter(menuAdapter);
			} else {
				menuAdapter.resetItems(menuItems.toArray(new DrawerMenuItem[menuItems.size()]));
				menuAdapter.notifyDataSetChanged();
			}
			
		}
	}

	/**
	 * Only records the entry matching a fragment shown elsewhere; rows pick it up when next
	 * rebound. Matching uses isAssignableFrom, so an entry for a base class also matches its
	 * subclasses, and items are scanned in order with each group tested before its children, so
	 * the first match wins, e.g. HearItFromFragment resolves to the earlier of the hear-it and
	 * tech-clinic entries.
	 */
	public void onFragmentSelected(Class<? extends Fragment> fragmentClass) {
		int count = menuItems.size();

		for (int i = 0; i < count; i++) {
			DrawerMenuItem item = menuItems.get(i);
			
			
			if (item.contentClass != null && item.contentClass.isAssignableFrom(fragmentClass)) {
				selectedPosition = new int[] { i, -1 };
				break;
			}
			
			
			if (item.children != null && item.children.size() > 0) {
				int childrenCount = item.children.size();
				for (int j = 0; j < childrenCount; j++) {
					if (item.children.get(j).contentClass.isAssignableFrom(fragmentClass)) {
						selectedPosition = new int[] { i, j };
						return;
					}
				}
			}
		}
	}

	/**
	 * Selects by identifier and then runs the same path as a user click, so it also closes the
	 * drawer and navigates.
	 */
	public void selectMenuItem(MenuActivityInterface.MenuItemIdentifier identifier) {
		selectedPosition = new int[] { identifier.groupPosition, identifier.childPosition };
		if (identifier.childPosition >= 0) {
			// A child can only be clicked in an expanded group, so the group is opened without
			// animation and the adapter's expanded flag is kept in step with the list.
			menuList.expandGroup(identifier.groupPosition);

			menuAdapter.getGroup(identifier.groupPosition).expanded = true;
			clickedChildren(identifier.groupPosition, identifier.childPosition);
		} else {
			clickedGroup(identifier.groupPosition);
		}
	}

	
	/**
	 * Hides the bar on every row currently on screen (getChildCount counts only visible rows),
	 * then invalidates so the adapter rebinds rows and shows it on the new selection; with group
	 * -1 the rows stay cleared.
	 */
	private void selectMenuItem(int groupPosition, int childPosition) {
		selectedPosition = new int[] { groupPosition, childPosition };

		for (int i = 0; i < menuList.getChildCount(); i++) {
			menuList.getChildAt(i).findViewById(R.id.selected_line).setVisibility(View.INVISIBLE);
		}
		
		if (groupPosition != -1) {
			menuList.invalidateViews();
		}
	}
	

	/**
	 * Opens without animation and mirrors the state in the model's expanded flag, as
	 * selectMenuItem does.
	 */
	public void openGroup(int position) {
		menuList.expandGroup(position);
		menuAdapter.getGroup(position).expanded = true;
	}

	
	
	
	/**
	 * On the login entry with a Facebook user present, only a logout confirmation is shown;
	 * nothing expands or navigates.
	 */
	private void clickedGroup(int groupPosition) {
		
		if (groupPosition == MenuActivityInterface.MenuItemIdentifier.LOGIN.groupPosition && FacebookHelper.existLoggedUser(getMenuActivity())) {
			new AlertView(getMenuActivity()).setTitle(getString(R.string.logout_alert_title)).setNegativeButtonTitle(R.string.alert_no).setPositiveButtonTitle(R.string.alert_yes).showWithCallback(new AlertCallback() {

				@Override
				public void onPositiveCallback() {
					// The fragment may be detached by the time the user answers, so the activity
					// is checked before logging out.
					if (getMenuActivity() != null) {
						getMenuActivity().forceLogout(true);
					}
					SharedPreferenceHelper.storeBooleanInPreference(getMenuActivity(), "IS_AUTH_ERROR_CALLED", false);					
				}

				@Override
				public void onNegativeCallback() {
				}
			});

		} else {
			// Toggle order: an open group closes, a closed group with children opens, and a group
			// without children becomes the selection.
			if (menuList.isGroupExpanded(groupPosition)) {
				menuList.collapseGroupWithAnimation(groupPosition);
			} else if (((AnimatedExpandableListView.AnimatedExpandableListAdapter) menuList.getExpandableListAdapter()).getRealChildrenCount(groupPosition) > 0) {
				menuList.expandGroupWithAnimation(groupPosition);
			} else {						
				selectedPosition[0] = groupPosition;
				selectedPosition[1] = -1;
				menuList.setItemChecked(groupPosition, false);
				selectMenuItem(groupPosition, -1);						
			}
			


			Class<? extends BaseFragment> contentClass = ((DrawerMenuItem) menuList.getExpandableListAdapter().getGroup(groupPosition)).contentClass;
			
			
			// Groups without a contentClass only expand or collapse; the tech clinic entry opens
			// its URL instead of its fragment.
			if (contentClass != null) {
				getMenuActivity().closeDrawer();
				if (groupPosition == MenuActivityInterface.MenuItemIdentifier.TECH_CLINIC.groupPosition) {
					getMenuActivity().openUrl(HomeFragmentData.techclinicItem.url, "app");
				} else {
					getMenuActivity().setContent(contentClass, false, null, false, true);
				}
			}
		}
	}

	/**
	 * Selection and drawer close happen first, so they apply even when the user is sent to login
	 * instead of the chosen item.
	 */
	private void clickedChildren(int groupPosition, int childPosition) {
		menuList.setItemChecked(groupPosition, false);
		selectMenuItem(groupPosition, childPosition);
		getMenuActivity().closeDrawer();
		
		// Without a Facebook user, these three entries open LoginFragment with loginFromMenu
		// naming the entry that was tapped.
		if (!FacebookHelper.existLoggedUser(getActivity())) {
			if (groupPosition == MenuActivityInterface.MenuItemIdentifier.START_ACTIVITY.groupPosition && childPosition == MenuActivityInterface.MenuItemIdentifier.START_ACTIVITY.childPosition) {
				params.putBoolean("isCatWalkLogin", true);
				params.putString("loginFromMenu", "START_ACTIVITY");
				getMenuActivity().setContent(LoginFragment.class, false, params, true);
				return;
			} else if (groupPosition == MenuActivityInterface.MenuItemIdentifier.CATWALK_GALLERY.groupPosition && childPosition == MenuActivityInterface.MenuItemIdentifier.CATWALK_GALLERY.childPosition) {
				params.putBoolean("isCatWalkLogin", true);
				params.putString("loginFromMenu", "CATWALK_GALLERY");
				getMenuActivity().setContent(LoginFragment.class, false, params, true);
				return;
			} else if (groupPosition == MenuActivityInterface.MenuItemIdentifier.HISTORY.groupPosition && childPosition == MenuActivityInterface.MenuItemIdentifier.HISTORY.childPosition) {
				params.putBoolean("isCatWalkLogin", true);
				params.putString("loginFromMenu", "HISTORY");
				getMenuActivity().setContent(LoginFragment.class, false, params, true);
				return;
			}  
			
		}
		
		Class<? extends BaseFragment> contentClass = ((DrawerMenuItem) menuList.getExpandableListAdapter().getGroup(groupPosition)).children.get(childPosition).contentClass;
		int walkState = SharedPreferenceHelper.loadIntFromPreference(getMenuActivity(), "WALK_STATE");
		
		// The start-activity child ignores its stored class and picks by the saved walk state: a
		// finished or absent walk opens GomcActivityFragment, any other state resumes with
		// GomcWalkFragment.
		if (groupPosition == MenuActivityInterface.MenuItemIdentifier.START_ACTIVITY.groupPosition && childPosition == MenuActivityInterface.MenuItemIdentifier.START_ACTIVITY.childPosition) {
			if (walkState == StateConstants.FINISHED || walkState == StateConstants.NO_WALK) {
				contentClass = GomcActivityFragment.class;
			} else {
				contentClass = GomcWalkFragment.class;
			}
		} 
		
		if (((DrawerMenuItem) menuList.getExpandableListAdapter().getGroup(groupPosition)).children.get(childPosition).textResource == R.string.tech_clinic) {
			getMenuActivity().openUrl(HomeFragmentData.techclinicItem.url, "app");
		} else if (FacebookHelper.existLoggedUser(getActivity()) || contentClass != LoginFragment.class) {
			getMenuActivity().setContent(contentClass, false, null, false, true);
		}		
	}

	private class SlidingMenuAdapter extends MenuAdapter {

		public SlidingMenuAdapter(Context context, int resource, DrawerMenuItem[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getGroupView(int groupPosition, boolean paramBoolean, View convertView, ViewGroup parent) {
			View groupView = super.getGroupView(groupPosition, paramBoolean, convertView, parent);

			// A group is highlighted when it is the selected group, but groups with children or
			// not clickable never show the bar, so only clickable leaf groups show it.
			if (groupPosition == selectedPosition[0]) {
				groupView.findViewById(R.id.selected_line).setVisibility(View.VISIBLE);
			} else {
				groupView.findViewById(R.id.selected_line).setVisibility(View.INVISIBLE);
			}
			if (((AnimatedExpandableListView.AnimatedExpandableListAdapter) menuList.getExpandableListAdapter()).getRealChildrenCount(groupPosition) > 0 || !((MenuAdapter) menuList.getExpandableListAdapter()).getGroup(groupPosition).isClickable) {
				groupView.findViewById(R.id.selected_line).setVisibility(View.INVISIBLE);
			}
			return groupView;
		}

		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View view = super.getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			// A child is highlighted only when both indexes match, so a group-level selection with
			// child -1 marks no child.
			if (groupPosition == selectedPosition[0] && childPosition == selectedPosition[1]) {
				view.findViewById(R.id.selected_line).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.selected_line).setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}
	
}
